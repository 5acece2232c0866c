/*
 * Stand-in for the card reader box: advertises to a scan and talks over GATT in 20-byte packets
 * (index, 2-byte APDU length, up to 16 data bytes, LRC = XOR of the first 19 bytes). It acks each
 * good packet with its index and length bytes and a zero; once an APDU is whole it answers it and
 * sends the reply's packets one at a time, each after the phone's ack of the one before.
 * APDUs of class FF are the box's own: FF B1 00 00 00 reads, FF D1 00 00 Lc writes the operator
 * record (length-prefixed operator, then length-prefixed time); all others go to the card on it.
 */
package com.ralnera.standin;

import com.ralnera.mpscard.BoxExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class BoxStandIn extends GattStandIn {
    public TransitCard card;
    public String oper = "", operTime = "";
    private byte[] apdu;
    private final Deque<byte[]> outgoing = new ArrayDeque<>();

    public BoxStandIn(String name, String address, TransitCard card) {
        super(name, address, BoxExchange.UUID_SERVICE, BoxExchange.UUID_READER, BoxExchange.UUID_WRITER);
        this.card = card;
    }

    public static BoxStandIn install(String name, String address, TransitCard card) {
        BoxStandIn d = new BoxStandIn(name, address, card);
        d.advertise();
        return d;
    }

    @Override
    protected void received(byte[] p) {
        if (p.length == 4) {                       // the phone's ack of our last packet
            outgoing.poll();
            if (!outgoing.isEmpty()) notifyPhone(outgoing.peek());
            return;
        }
        byte lrc = 0;
        for (byte b : p) lrc ^= b;
        if (p.length != 20 || lrc != 0) return;    // a bad packet goes unacked
        notifyPhone(new byte[]{p[0], p[1], p[2], 0});
        int len = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF), index = p[0];
        if (index == 0) apdu = new byte[len];
        if (apdu == null || apdu.length != len) return;
        int n = (len + 15) / 16;
        System.arraycopy(p, 3, apdu, index * 16, Math.min(16, len - index * 16));
        if (index != n - 1) return;
        byte[] reply = answer(apdu);
        apdu = null;
        for (int i = 0; i * 16 < reply.length; i++) {
            byte[] q = new byte[20];
            q[0] = (byte) i;
            q[1] = (byte) (reply.length >> 8);
            q[2] = (byte) reply.length;
            System.arraycopy(reply, i * 16, q, 3, Math.min(16, reply.length - i * 16));
            for (int j = 0; j < 19; j++) q[19] ^= q[j];
            outgoing.add(q);
        }
        notifyPhone(outgoing.peek());
    }

    private byte[] answer(byte[] a) {
        if ((a[0] & 0xFF) != 0xFF) {
            return card == null ? TransitCard.num(0x6A81, 2) : card.process(a);
        }
        if (a[1] == (byte) 0xB1) {
            byte[] o = oper.getBytes(StandardCharsets.US_ASCII), t = operTime.getBytes(StandardCharsets.US_ASCII);
            return TransitCard.concat(new byte[]{(byte) o.length}, o, new byte[]{(byte) t.length}, t,
                    TransitCard.num(0x9000, 2));
        }
        if (a[1] == (byte) 0xD1 && a.length > 5) {
            int ol = a[5] & 0xFF;
            oper = new String(a, 6, ol, StandardCharsets.US_ASCII);
            operTime = new String(a, 7 + ol, a[6 + ol] & 0xFF, StandardCharsets.US_ASCII);
            return TransitCard.num(0x9000, 2);
        }
        return TransitCard.num(0x6D00, 2);
    }
}
