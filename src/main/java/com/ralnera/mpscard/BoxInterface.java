/*
 * Frames command bytes for the box into fixed-size packets and validates and reassembles reply
 * packets. One shared instance serves BoxExchange, which also uses getAck, getPacketNo and
 * getPacketTotal to acknowledge packets and spot the last one.
 */
package com.ralnera.mpscard;

import com.ralnera.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

public class BoxInterface {
    /**
     * Created eagerly. It holds no fields, so every caller shares the same stateless instance.
     */
    private static BoxInterface instance = new BoxInterface();

    public static BoxInterface getInstance() {
        return instance;
    }

    // splits an apdu into 20-byte packets: index, 2-byte apdu length, up to 16 data bytes, LRC
    public List<byte[]> sendApdu(byte[] apduBuf) {
        List<byte[]> packets = new ArrayList<>();
        int apduLen = apduBuf.length;
        // Ceiling division. A 35-byte command gives 3 packets, the last carrying 35 - 32 = 3
        // bytes, and an empty command gives no packets.
        int nPacket = (apduLen + 15) / 16;

        for (int i=0; i< nPacket; i++) {
            int len = 16;
            if (i==(nPacket-1)) {
                len = apduLen - 16 * (nPacket-1);
            }

            // Unused payload bytes in the last packet stay zero before the check byte is computed.
            byte[] packet = new byte[20];
            packet[0] = (byte)i;

            // Every packet carries the whole command length, copied from the first two bytes that
            // HexUtil.intToBytes returns.
            byte[] lenBuf = HexUtil.intToBytes(apduLen);
            System.arraycopy(lenBuf, 0, packet, 1, 2);

            System.arraycopy(apduBuf, i*16, packet, 3, len);

            // The check byte must be computed last, after the index, length and payload are in
            // place.
            LRC(packet);
            packets.add(packet);
        }

        return packets;
    }

    // return apdu data from packet list, null if failed
    public byte[] receiveApdu(List<byte[]> packets) {
        if (packets.size() < 1 || packets.get(0) == null || packets.get(0).length < 20) {
            return null;
        }

        // The length is taken from the first packet only, and packets beyond the count it implies
        // are ignored.
        int apduLen = HexUtil.bytesToInt(packets.get(0), 1);
        if (apduLen < 0) {
            return null;
        }
        int nPacket = (apduLen + 15) / 16;
        if (nPacket > packets.size()) {
            return null;
        }

        byte[] apduBuf = new byte[apduLen];
        for (int i=0; i< nPacket; i++) {
            int len = 16;
            if (i==(nPacket-1)) {
                len = apduLen - 16 * (nPacket-1);
            }

            byte[] packet = packets.get(i);
            if (packet == null || packet.length < 20) {
                return null;
            }
            // Recomputes the check byte in place and rejects the packet on mismatch. A failed
            // packet is left holding the recomputed value.
            byte lrc = packet[19];
            LRC(packet);
            if (lrc != packet[19]) {
                return null;
            }

            // The index must match the packet's position in the list, so a missing, repeated or
            // reordered packet makes the result null.
            if (packet[0] != i) {
                return null;
            }
            System.arraycopy(packet, 3, apduBuf, i*16, len);
        }

        return apduBuf;
    }

    public int getPacketNo(byte[] data) {
        // Byte 0 is returned sign-extended, so indexes above 127 come back negative.
        return data[0];
    }

    public int getPacketTotal(byte[] data) {
        int apduLen = HexUtil.bytesToInt(data, 1);
        return (apduLen + 15) / 16;
    }

    /**
     * The ack copies the index and the two length bytes and sets a zero fourth byte. Its 4-byte
     * size is how BoxExchange tells it apart from data.
     */
    public byte[] getAck(byte[] packet) {
        byte[] buf = new byte[4];
        buf[0] = packet[0];
        buf[1] = packet[1];
        buf[2] = packet[2];
        buf[3] = 0;
        return buf;
    }

    /**
     * XORs bytes 0 to 18 into byte 19. The data array must be at least 20 bytes long.
     */
    private void LRC(byte[] data) {
        byte BCC = 0;
        for (int i=0; i < 19; i++) {
            BCC ^= data[i];
        }
        data[19] = BCC;
    }
}
