/*
 * Checks two framing rules without a device. BleProtocol must rejoin its blocks by their index
 * byte whatever order they arrive in. BoxInterface packets carry the APDU length and an XOR check
 * byte, and a corrupted packet or an incomplete set is refused.
 */
package com.ralnera.mpscard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cardreader.ble.BleProtocol;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardProtocolRulesTest {
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Byte i is i*7+1, so neighbouring bytes differ and a block joined in the wrong order
        // would not match.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 1);
        return b;
    }

    @Test
    public void bluetoothBlocksCountThemselvesAndJoinInIndexOrder() {
        byte[] data = bytes(40);
        List<byte[]> blocks = BleProtocol.getInstance().toBlocks(data);
        // 40 bytes make blocks of 20, 20 and 3 bytes. Each block starts with its index byte (0x30,
        // 0x31, 0x32), which leaves 19, 19 and 2 data bytes.
        assertEquals(3, blocks.size());
        assertEquals(0x30, blocks.get(0)[0]);
        assertEquals(0x32, blocks.get(2)[0]);
        assertEquals(20, blocks.get(0).length);
        assertEquals(3, blocks.get(2).length);
        List<byte[]> shuffled = new ArrayList<>(blocks);
        Collections.reverse(shuffled);
        assertArrayEquals(data, BleProtocol.getInstance().fromBlocks(shuffled));
    }

    @Test
    public void boxPacketsCarryLengthAndLrcAndABadOneIsRefused() {
        byte[] apdu = bytes(17);
        List<byte[]> packets = BoxInterface.getInstance().sendApdu(apdu);
        assertEquals(2, packets.size());
        assertEquals(17, packets.get(1)[2]);
        byte xor = 0;
        for (byte b : packets.get(1)) xor ^= b;
        // The XOR of every byte in a packet being zero means its last byte is the XOR of all the
        // others.
        assertEquals(0, xor);
        assertArrayEquals(apdu, BoxInterface.getInstance().receiveApdu(packets));

        packets.get(1)[3] ^= 1;
        assertNull(BoxInterface.getInstance().receiveApdu(packets));
        assertNull(BoxInterface.getInstance().receiveApdu(List.of(BoxInterface.getInstance().sendApdu(apdu).get(1))));
    }
}
