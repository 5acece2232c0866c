/*
 * Queries CardApi against a local CardServer that holds one sample card. A known card gets
 * respcode 0 with its phone number and the MPS-0001 value it was added with, and an unknown card
 * gets respcode 1. A reply the server tampers with gives null, and so does any query after the
 * server is stopped.
 */
package com.ralnera.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnera.standin.CardServer;
import com.ralnera.standin.TransitCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CardApiTest {

    @Test
    public void answersAKnownCardAndNullOnABadSignatureOrNoServer() throws Exception {
        TransitCard card = TransitCard.sample();
        CardServer server = CardServer.install().addCard(card, "MPS-0001");
        try {
            JSONObject reply = CardApi.getInstance().queryCardInfo(card.id);
            assertEquals(0, reply.getInt("respcode"));
            assertEquals("13900000001", reply.getJSONObject("data").getString("mobileno"));
            assertEquals("MPS-0001", reply.getJSONObject("data").getString("commble"));
            // the system log keeps neither the card number nor the phone number
            assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(card.id) || l.msg.contains(card.phone)));
            assertEquals(1, CardApi.getInstance().queryCardInfo("0000000000000000").getInt("respcode"));

            server.tamper = true;
            assertNull(CardApi.getInstance().queryCardInfo(card.id));
        } finally {
            server.stop();
        }
        assertNull(CardApi.getInstance().queryCardInfo(card.id));
    }
}
