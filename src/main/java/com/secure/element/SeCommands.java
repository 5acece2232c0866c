/*
 * Hands out the two secure element channel commands through one shared instance. Each getter
 * builds a new array on every call, so a caller may change the bytes it gets.
 */
package com.secure.element;

/**
 * 安全元件通道命令 (ISO 7816-4 MANAGE CHANNEL)：打开一条逻辑通道，关闭 1 号逻辑通道。
 */
public class SeCommands {
    private static final SeCommands instance = new SeCommands();

    public static SeCommands getInstance() {
        return instance;
    }

    public byte[] getOpenChannel() {
        return new byte[]{0x00, 0x70, 0x00, 0x00, 0x01};
    }

    public byte[] getCloseChannel() {
        return new byte[]{0x00, 0x70, (byte) 0x80, 0x01, 0x00};
    }
}
