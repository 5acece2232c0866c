/*
 * Stand-in for an NFC transit card held to the phone: Robolectric's IsoDep shadow, answering
 * IsoDep.transceive from the card's chip (TransitCard). Registered in robolectric.properties;
 * NfcCardStandIn.near(card) gives the connected IsoDep of a card.
 */
package com.ralnera.standin;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class NfcCardStandIn extends ShadowIsoDep {
    private TransitCard card;

    public static IsoDep near(TransitCard card) throws IOException {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        NfcCardStandIn shadow = Shadow.extract(isoDep);
        shadow.card = card;
        isoDep.connect();
        return isoDep;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return card == null ? super.transceive(data) : card.process(data);
    }
}
