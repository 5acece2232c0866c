/*
 * Stand-in for the Bluetooth transit card: advertises its name to a scan, takes GATT writes in
 * the card's blocks (first byte: block count in the high four bits, block index in the low four,
 * then up to 19 data bytes), hands each whole APDU to its chip (TransitCard) and notifies the
 * reply in blocks the same way. Put in place with BleCardStandIn.install().
 */
package com.ralnera.standin;

import com.ralnera.mpscard.BleExchange;

import java.io.ByteArrayOutputStream;

public class BleCardStandIn extends GattStandIn {
    public final TransitCard card;
    private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();

    public BleCardStandIn(String name, String address, TransitCard card) {
        super(name, address, BleExchange.UUID_SERVICE, BleExchange.UUID_READER, BleExchange.UUID_WRITER);
        this.card = card;
    }

    /** The sample card (TransitCard.sample()), advertising as "MPS-0001". */
    public static BleCardStandIn install() {
        return install("MPS-0001", "C0:FF:EE:00:00:01", TransitCard.sample());
    }

    public static BleCardStandIn install(String name, String address, TransitCard card) {
        BleCardStandIn d = new BleCardStandIn(name, address, card);
        d.advertise();
        return d;
    }

    @Override
    protected void received(byte[] block) {
        int count = (block[0] >> 4) & 0x0F, index = block[0] & 0x0F;
        if (index == 0) apdu.reset();
        apdu.write(block, 1, block.length - 1);
        if (index + 1 != count) return;
        byte[] reply = card.process(apdu.toByteArray());
        int blocks = (reply.length + 18) / 19;
        for (int i = 0; i < blocks; i++) {
            int len = Math.min(19, reply.length - 19 * i);
            byte[] out = new byte[len + 1];
            out[0] = (byte) ((blocks << 4) | i);
            System.arraycopy(reply, 19 * i, out, 1, len);
            notifyPhone(out);
        }
    }
}
