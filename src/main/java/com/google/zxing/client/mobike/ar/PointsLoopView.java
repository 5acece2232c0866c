package com.google.zxing.client.mobike.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.meituan.mobike.R;

/**
 * A row of dots in the middle of the view, lit one after the other in a loop while the AR frame
 * uploads.
 */
public class PointsLoopView extends View {

    private static final int POINT_COUNT = 3;
    private static final long STEP_DELAY = 300L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int gap;
    /** The lit dot; -1 while not looping. */
    private int current = -1;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            current = (current + 1) % POINT_COUNT;
            invalidate();
            postDelayed(this, STEP_DELAY);
        }
    };

    public PointsLoopView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = (int) (5 * density);
        gap = (int) (12 * density);
    }

    /**
     * Starts lighting the dots in turn; a loop already running goes on.
     */
    public void startLoop() {
        if (current >= 0) {
            return;
        }
        current = POINT_COUNT - 1;
        post(step);
    }

    public void stopLoop() {
        removeCallbacks(step);
        current = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int span = POINT_COUNT * 2 * radius + (POINT_COUNT - 1) * gap;
        float x = (getWidth() - span) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < POINT_COUNT; i++) {
            paint.setColor(getResources().getColor(i == current ? R.color.ar_points_loop_on : R.color.ar_points_loop_off));
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
