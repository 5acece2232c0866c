/*
 * Stand-in for the transit card's chip (the e-purse application that the Bluetooth card's secure
 * element, the card in the reader box and the NFC card carry). Not the real card: it answers the
 * APDUs below from its own state and applies a load (圈存); MACs are not checked (no keys here).
 *   00 70 00 00 01 / 00 70 80 xx 00   open / close a logical channel
 *   00 A4 00 00 02 1001               select the e-purse application (any other select leaves it)
 *   00 B0 (80|sfi) off Le             read binary: SFI 15 = 30 bytes, card number BCD at 12..19;
 *                                     SFI 16 = phone number BCD, 6 bytes, padded with F
 *   80 5C 00 02 04                    get balance (4 bytes, fen)
 *   00 B2 n (18<<3|4) 00              read trade record n (1 = latest), 23 bytes:
 *                                     trade no(2) overdraft(3) amount(4) type(1) terminal(6) date(4) time(3)
 *   80 50 00 02 0B key amt(4) term(6) initialize for load: balance(4) online no(2) ver alg rand(4) mac1(4)
 *   80 50 01 02 0B key amt(4) term(6) initialize for purchase: balance(4) offline no(2) overdraft(3) ver alg rand(4)
 *   80 52 00 00 0B date(4) time(3) mac2(4)  credit for load: TAC(4); balance += amount, online no + 1
 */
package com.ralnera.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

public class TransitCard {
    public String id;
    public int balance;
    public String phone;
    public int onlineNo;
    public int offlineNo;
    /** trade records, latest first */
    public final List<byte[]> records = new ArrayList<>();

    private boolean selected;
    private byte[] pendingLoad;   // amount(4) terminal(6) of an initialized load
    private final Random random = new Random();

    public TransitCard(String id, int balance, String phone, int onlineNo, int offlineNo) {
        this.id = id;
        this.balance = balance;
        this.phone = phone;
        this.onlineNo = onlineNo;
        this.offlineNo = offlineNo;
    }

    /** The card the launcher and the recharge screen meet: 20.00 yuan on it. */
    public static TransitCard sample() {
        return new TransitCard("3101201600000001", 2000, "13900000001", 5, 12);
    }

    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) return sw(0x6700);
        int cla = apdu[0] & 0xFC, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? copy(apdu, 5, Math.min(apdu[4] & 0xFF, apdu.length - 5)) : new byte[0];
        if (cla == 0x00 && ins == 0x70) {
            return p1 == 0 ? reply(new byte[]{1}) : sw(0x9000);
        }
        if (cla == 0x00 && ins == 0xA4) {
            selected = p1 == 0 && data.length == 2 && data[0] == 0x10 && data[1] == 0x01;
            pendingLoad = null;
            return sw(selected ? 0x9000 : (p1 == 4 ? 0x9000 : 0x6A82));
        }
        if (!selected) return sw(0x6985);
        if (cla == 0x00 && ins == 0xB0 && (p1 & 0x80) != 0) {
            byte[] file;
            if ((p1 & 0x1F) == 0x15) {
                file = new byte[30];
                System.arraycopy(bcd(id, 8), 0, file, 12, 8);
            } else if ((p1 & 0x1F) == 0x16) {
                file = bcd((phone + "FFFFFFFFFFFF").substring(0, 12), 6);
            } else {
                return sw(0x6A82);
            }
            return p2 >= file.length ? sw(0x6B00) : reply(copy(file, p2, file.length - p2));
        }
        if (cla == 0x80 && ins == 0x5C) {
            return reply(num(balance, 4));
        }
        if (cla == 0x00 && ins == 0xB2 && p2 == ((0x18 << 3) | 4)) {
            return p1 < 1 || p1 > records.size() ? sw(0x6A83) : reply(records.get(p1 - 1));
        }
        if (cla == 0x80 && ins == 0x50 && data.length == 11) {
            byte[] rand = num(random.nextInt(), 4);
            if (p1 == 0) {
                pendingLoad = copy(data, 1, 10);
                byte[] head = concat(num(balance, 4), num(onlineNo, 2), new byte[]{1, 0}, rand);
                return reply(concat(head, crc(head)));
            }
            return reply(concat(num(balance, 4), num(offlineNo, 2), new byte[3], new byte[]{1, 0}, rand));
        }
        if (cla == 0x80 && ins == 0x52 && data.length == 11) {
            if (pendingLoad == null) return sw(0x6901);
            int amount = (int) value(pendingLoad, 0, 4);
            balance += amount;
            onlineNo++;
            byte[] record = concat(num(onlineNo, 2), new byte[3], num(amount, 4), new byte[]{2},
                    copy(pendingLoad, 4, 6), copy(data, 0, 7));
            records.add(0, record);
            pendingLoad = null;
            return reply(crc(record));
        }
        return sw(0x6D00);
    }

    static byte[] bcd(String digits, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static byte[] num(long value, int len) {
        byte[] out = new byte[len];
        for (int i = len - 1; i >= 0; i--, value >>= 8) out[i] = (byte) value;
        return out;
    }

    static long value(byte[] b, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    static byte[] copy(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return num(crc.getValue(), 4);
    }

    private static byte[] reply(byte[] data) {
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return num(sw, 2);
    }
}
