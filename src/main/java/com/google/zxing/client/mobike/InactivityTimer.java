package com.google.zxing.client.mobike;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scanner after five minutes without a decode, so an idle camera doesn't drain the
 * battery.
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FinishListener finisher;

    InactivityTimer(Activity activity) {
        finisher = new FinishListener(activity);
        onActivity();
    }

    void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
