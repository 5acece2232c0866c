/*
 * Runs the barcode decoding on its own thread. The constructor builds the decode hints on the
 * calling thread. Once started, run prepares a looper there, creates the DecodeHandler with those
 * hints, releases the latch and loops. getHandler blocks on that latch, so the thread must be
 * started before anyone asks for the handler.
 */
package com.google.zxing.client.mobike;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames: its looper runs a {@link DecodeHandler} with the decode
 * hints, whose formats follow {@link Preferences} unless the caller names them.
 */
final class DecodeThread extends Thread {

    private final CaptureActivityProvider activity;
    /**
     * The map is filled in the constructor and then handed to DecodeHandler in run.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * The latch is released once handler is set, so getHandler can wait for it.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivityProvider activity, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.activity = activity;
        // Base hints go in first, so the POSSIBLE_FORMATS and CHARACTER_SET set below replace any
        // given for those keys.
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // A null or empty collection means the format set is built from the Preferences flags. For
        // example, with only decodeQR set the set is {QR_CODE}, and with no flag set it is empty.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            if (Preferences.decode1DProduct) {
                decodeFormats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
            }
            if (Preferences.decode1DIndustrial) {
                decodeFormats.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
            }
            if (Preferences.decodeQR) {
                decodeFormats.add(BarcodeFormat.QR_CODE);
            }
            if (Preferences.decodeDataMatrix) {
                decodeFormats.add(BarcodeFormat.DATA_MATRIX);
            }
            if (Preferences.decodeAztec) {
                decodeFormats.add(BarcodeFormat.AZTEC);
            }
            if (Preferences.decodePDF417) {
                decodeFormats.add(BarcodeFormat.PDF_417);
            }
        }
        // A non-empty collection from the caller is put in as it was passed.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /**
     * Waits until the thread has created its handler.
     */
    Handler getHandler() {
        // An interrupt ends the wait early, and handler is then returned as it stands, possibly
        // null.
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler is created after Looper.prepare, so it binds to this thread's looper and its
        // messages are handled here.
        handler = new DecodeHandler(activity, hints);
        // handler is assigned before the countdown, so threads released from getHandler see it
        // set.
        handlerInitLatch.countDown();
        // This call blocks until the looper quits, which keeps the thread alive for decode
        // messages.
        Looper.loop();
    }
}
