/*
 * Splits a message into the numbered blocks of the Bluetooth card protocol and joins received
 * blocks back into one message. toBlocks writes the header byte and the data slices, and
 * fromBlocks reads the index from the low four bits of that header to put the data back in order.
 * The two SE channel commands come from SeCommands and go through toBlocks like any other message.
 * Callers share the one instance from getInstance.
 */
package com.cardreader.ble;

import com.secure.element.SeCommands;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙卡分包协议。每包至多 20 字节：首字节高 4 位为总包数，低 4 位为包序号（从 0 起），
 * 其后至多 19 字节数据。收到序号为总包数 - 1 的包即收齐。
 */
public class BleProtocol {
    public static final int BLOCK_SIZE = 20;
    /**
     * Each block keeps one byte for its header, which leaves 19 bytes of data.
     */
    private static final int DATA_SIZE = BLOCK_SIZE - 1;
    private static final BleProtocol instance = new BleProtocol();

    public static BleProtocol getInstance() {
        return instance;
    }

    /**
     * An empty message still makes one block; more than 15 blocks (285 bytes) don't fit the
     * header and throw.
     */
    public List<byte[]> toBlocks(byte[] data) {
        // This is ceiling division with at least one block. For example, 40 bytes gives (40 + 18)
        // / 19 = 3 blocks, and 0 bytes gives 1 block.
        int count = Math.max(1, (data.length + DATA_SIZE - 1) / DATA_SIZE);
        if (count > 15) {
            throw new IllegalArgumentException("too long for 15 blocks: " + data.length);
        }
        List<byte[]> blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Only the last block can be short: 40 bytes gives 19, 19 and 2.
            int len = Math.min(DATA_SIZE, data.length - i * DATA_SIZE);
            byte[] block = new byte[len + 1];
            // The header holds the total in the high nibble and the index in the low one, so block
            // 1 of 3 is 0x31.
            block[0] = (byte) ((count << 4) | i);
            System.arraycopy(data, i * DATA_SIZE, block, 1, len);
            blocks.add(block);
        }
        return blocks;
    }

    /**
     * The data of the blocks, in order of their index.
     */
    public byte[] fromBlocks(List<byte[]> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Indexes 0 to 15 are visited in turn, so list order doesn't matter, and blocks sharing an
        // index are all written in list order.
        for (int i = 0; i < 16; i++) {
            for (byte[] block : blocks) {
                if ((block[0] & 0x0F) == i) {
                    out.write(block, 1, block.length - 1);
                }
            }
        }
        return out.toByteArray();
    }

    public byte[] getOpenSeChannelCommand() {
        // Returns the first block of the open-channel command.
        return toBlocks(SeCommands.getInstance().getOpenChannel()).get(0);
    }

    public byte[] getCloseSeChannelCommand() {
        return toBlocks(SeCommands.getInstance().getCloseChannel()).get(0);
    }
}
