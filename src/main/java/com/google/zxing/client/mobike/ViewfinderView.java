/*
 * Draws the scan-window overlay over the camera preview: a darkened mask outside the camera's
 * framing rect, a thin white border, L-shaped corner marks and a drawable line that sweeps down
 * the frame. onDraw reads the framing rect from the CameraManager on every pass, so
 * setCameraManager must be called before anything appears. The first onDraw that finds a frame
 * starts a repeating ValueAnimator. Each tick stores the line offset in scannerLinePosition and
 * invalidates, which triggers the next onDraw. stopAnimation tears the animator down so a later
 * draw can start a new one.
 */
package com.google.zxing.client.mobike;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.zxing.client.mobike.camera.CameraManager;
import com.meituan.mobike.R;

public final class ViewfinderView extends View {
    private final Paint paint;
    private final int maskColor;
    private CameraManager cameraManager;

    private Rect scannerLineRect;
    private Drawable scannerLineDrawable;
    /**
     * Distance in pixels from frame.top to the centre of the scan line; written by the animator
     * listener and read by onDraw.
     */
    private int scannerLinePosition;
    private static final long ANIMATION_DELAY = 4000L;
    private ValueAnimator valuseAnim;
    /**
     * Set once an animator is running, so the onDraw calls made on every tick do not create a new
     * animator each time.
     */
    private boolean isStartAnimation;

    private int scannerLineWidth;

    private int cornerLineWidth;
    private int cornerLineLength;

    private int borderWidth;


    private int scannerLinePadding;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        scannerLineDrawable = resources.getDrawable(R.drawable.scanner_line);
        scannerLineRect = new Rect();
        // Sizes are converted from dp once at construction; at density 3, for example, 5 dp
        // becomes 15 px and 17 dp becomes 51 px.
        scannerLineWidth = dp2px(5);
        scannerLinePadding = dp2px(6);
        cornerLineWidth = dp2px(4);
        cornerLineLength = dp2px(17);
        borderWidth = dp2px(1);
    }

    private void startAnimation(final Rect rect) {
        if (rect == null) return;
        if (isStartAnimation) return;

        // The sweep range is taken from the rect captured here and stays fixed until
        // stopAnimation. For a frame 600 px tall, the line moves from 0 to 600 over 4 s, eased at
        // both ends, and then restarts.
        valuseAnim = ValueAnimator.ofInt(0, rect.bottom - rect.top);
        valuseAnim.setDuration(ANIMATION_DELAY);
        valuseAnim.setRepeatCount(ValueAnimator.INFINITE);
        valuseAnim.setRepeatMode(ValueAnimator.RESTART);
        valuseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        valuseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scannerLinePosition = (int) animation.getAnimatedValue();
                // The final value equals the frame height, so it is mapped back to 0. The line is
                // then redrawn at the top instead of sitting on the bottom edge for a tick.
                if (scannerLinePosition >= rect.bottom - rect.top) {
                    scannerLinePosition = 0;
                }
                invalidate();
            }
        });
        valuseAnim.start();
        isStartAnimation = true;
    }

    public void stopAnimation() {
        if (valuseAnim == null) return;

        // After teardown the reference and flag are cleared, so the next onDraw that has a frame
        // starts a fresh animator, possibly with a new frame height.
        valuseAnim.cancel();
        valuseAnim.end();
        valuseAnim = null;
        isStartAnimation = false;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn, and no animation starts, until a camera manager is set and it reports
        // a framing rect.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        startAnimation(frame);
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        // Four bands tile everything outside the frame without overlapping. The side bands run to
        // frame.bottom + 1, so they meet the bottom band, which starts at that row.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        //draw border_color
        paint.setColor(Color.WHITE);

        // Left, top, right and bottom strips, each borderWidth thick, lie just outside the frame
        // edges and overlap at the corners.
        canvas.drawRect(
                frame.left - borderWidth,
                frame.top - borderWidth,
                frame.left,
                frame.bottom + borderWidth,
                paint);

        canvas.drawRect(
                frame.left - borderWidth,
                frame.top - borderWidth,
                frame.right + borderWidth,
                frame.top,
                paint);

        canvas.drawRect(frame.right,
                frame.top - borderWidth,
                frame.right + borderWidth,
                frame.bottom + borderWidth,
                paint);

        canvas.drawRect(
                frame.left - borderWidth,
                frame.bottom,
                frame.right + borderWidth,
                frame.bottom + borderWidth,
                paint);

        //draw corner;
        paint.setColor(getResources().getColor(R.color.corner));
        // Each corner gets a horizontal and a vertical bar, cornerLineLength long and
        // cornerLineWidth thick, drawn inside the frame. Together they form an L flush with the
        // corner.
        canvas.drawRect(
                frame.left,
                frame.top,
                frame.left + cornerLineLength,
                frame.top + cornerLineWidth,
                paint);

        canvas.drawRect(
                frame.left,
                frame.top,
                frame.left + cornerLineWidth,
                frame.top + cornerLineLength,
                paint);

        canvas.drawRect(
                frame.right - cornerLineLength,
                frame.top,
                frame.right,
                frame.top + cornerLineWidth,
                paint);

        canvas.drawRect(
                frame.right - cornerLineWidth,
                frame.top,
                frame.right,
                frame.top + cornerLineLength,
                paint);

        canvas.drawRect(
                frame.left,
                frame.bottom - cornerLineLength,
                frame.left + cornerLineWidth,
                frame.bottom,
                paint);

        canvas.drawRect(
                frame.left,
                frame.bottom - cornerLineWidth,
                frame.left + cornerLineLength,
                frame.bottom,
                paint);

        canvas.drawRect(
                frame.right - cornerLineLength,
                frame.bottom - cornerLineWidth,
                frame.right,
                frame.bottom,
                paint);

        canvas.drawRect(
                frame.right - cornerLineWidth,
                frame.bottom - cornerLineLength,
                frame.right,
                frame.bottom,
                paint);

        //draw anim scanner line
        scannerLineRect.set(
                frame.left - scannerLinePadding,
                (frame.top + scannerLinePosition) - scannerLineWidth / 2,
                frame.right + scannerLinePadding,
                frame.top + scannerLineWidth / 2 + scannerLinePosition);
        // The line rect is centred on frame.top + scannerLinePosition and reaches
        // scannerLinePadding beyond both frame sides. With a 15 px width, integer halving gives 7
        // px above and below the centre, so the drawable is 14 px tall.
        scannerLineDrawable.setBounds(scannerLineRect);
        scannerLineDrawable.draw(canvas);
    }

    /**
     * Only requests a redraw; the overlay itself is rebuilt from the current framing rect in
     * onDraw.
     */
    public void drawViewfinder() {
        invalidate();
    }

    /**
     * Invalidates the whole view. If the view is visible,
     * {@link #onDraw(android.graphics.Canvas)} will be called at some point in
     * the future.
     * <p>
     * This must be called from a UI thread. To call from a non-UI thread, call
     * {@link #postInvalidate()}.
     */
    @Override
    public void invalidate() {
        super.invalidate();
    }

    public int dp2px(int dp) {
        // The cast truncates; at density 2.75, 5 dp gives 13.75, which becomes 13 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
