/*
 * Full-view overlay for AR scanning. It dims the whole view and erases a transparent circle in the
 * centre. Around the circle it draws three rotating 100° arcs, then a ring on the circle's edge,
 * and finally a scan-line drawable clipped to the circle. The first onDraw with a non-zero height
 * starts a repeating animator, and each tick moves the line and derives the arcs' rotation from
 * the line's progress. stopAnimation discards the animator so a later draw can start a new one.
 */
package com.google.zxing.client.mobike.ar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.meituan.mobike.R;

public class ArView extends View {

    private static final long ANIMATION_DELAY = 3000L;
    /**
     * 画遮罩和圆圈的画笔
     */
    private Paint paint;
    /**
     * 中间裁剪部分圆形外围的圆圈宽度
     */
    private int externalCircleWidth;

    private int shaderWidth;

    private int externalCircleRadius;

    private int interiorCircleRadius;


    /**
     * 内圆的宽度
     */
    private int interiorCircleWidth;


    /**
     * 内圆的PorterDuffXfermode
     */
    private PorterDuffXfermode porterDuffXfermode;

    private RectF rectF;


    private Drawable mScanner;

    private Path path;

    private Rect mScannerRect;

    private int scannerLineWidth;
    /**
     * 扫描线当前的Y轴坐标值
     */
    private int scannerLinePosition;

    /**
     * 外部圆的旋转角度
     */
    private int startAngle;

    private ValueAnimator valueAnimator;

    private boolean isStartAnimation;


    public ArView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ArView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A software layer lets the CLEAR xfermode erase pixels within this view's own layer. It
        // also renders the shadow set on the arcs.
        setLayerType(LAYER_TYPE_SOFTWARE, paint);
        mScanner = getResources().getDrawable(R.drawable.ar_scan_line_layer);
        mScannerRect = new Rect();
        scannerLineWidth = dp2px(120);
        externalCircleRadius = dp2px(135);
        interiorCircleRadius = dp2px(120);
        externalCircleWidth = dp2px(10);
        interiorCircleWidth = dp2px(4);
        shaderWidth = dp2px(5);


        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        rectF = new RectF();
        path = new Path();
        // Initial rotation of the arcs, used until the first animator tick replaces it.
        startAngle = 40;
    }

    private void startAnimation() {
        if (getHeight() == 0 || isStartAnimation) return;
        // The range follows the line's bottom edge across the inner circle, shifted down by the
        // ring width. At height 1920 with a 360 px radius and a 12 px ring, it runs from 612 to
        // 1332.
        final int startPosition = getHeight() / 2 - interiorCircleRadius + interiorCircleWidth;
        final int endPosition = getHeight() / 2 + interiorCircleRadius + interiorCircleWidth;

        valueAnimator = ValueAnimator.ofInt(startPosition, endPosition);
        valueAnimator.setDuration(ANIMATION_DELAY);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scannerLinePosition = (int) animation.getAnimatedValue();
                if (scannerLinePosition >= endPosition) {
                    // The final value is mapped back to the start, so each cycle begins with the
                    // line above the circle.
                    scannerLinePosition = startPosition;
                }

                // Rotation is the line's progress scaled to a full turn. At position 972 in the
                // range 612 to 1332, progress is 360/720, giving 180°.
                startAngle = (int) ((float) (scannerLinePosition - startPosition) / (endPosition - startPosition) * 360f);
                invalidate();
            }
        });
        valueAnimator.start();
        isStartAnimation = true;
    }

    public void stopAnimation() {
        if (valueAnimator == null) return;
        valueAnimator.cancel();
        valueAnimator.end();
        valueAnimator = null;
        isStartAnimation = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }
        startAnimation();
        int xCenter = width / 2;
        int yCenter = height / 2;
        //画遮罩
        paint.setColor(getResources().getColor(R.color.viewfinder_mask));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, height, paint);

        // CLEAR erases the mask inside the inner circle so the preview shows through. The xfermode
        // is then reset so that later shapes paint normally.
        paint.setXfermode(porterDuffXfermode);
        canvas.drawCircle(xCenter, yCenter, interiorCircleRadius, paint);
        paint.setXfermode(null);

        paint.setColor(getResources().getColor(R.color.ar_external_circle_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(externalCircleWidth);
        paint.setShadowLayer(shaderWidth, 0, 0, getResources().getColor(R.color.ar_external_circle_shadow_color));
        rectF.left = xCenter - externalCircleRadius;
        rectF.top = yCenter - externalCircleRadius;
        // Mirroring left and top about the view size gives a square of side 2 ×
        // externalCircleRadius centred in the view. The stroke straddles that outline.
        rectF.right = width - rectF.left;
        rectF.bottom = height - rectF.top;

        // The three 100° arcs start 120° apart, leaving 20° gaps, and all turn together as
        // startAngle changes.
        canvas.drawArc(rectF, startAngle, 100, false, paint);
        //用于画第二个弧，开始弧度为第一个弧度+120
        canvas.drawArc(rectF, 120 + startAngle,100, false, paint);
        //用于画第三个弧，开始弧度为第一个弧度+240
        canvas.drawArc(rectF, 240 + startAngle, 100, false, paint);
        // Clearing the shadow keeps it off the inner ring and the scan line drawn next.
        paint.clearShadowLayer();

        paint.setColor(getResources().getColor(R.color.ar_interior_circle_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(interiorCircleWidth);
        canvas.drawCircle(xCenter, yCenter, interiorCircleRadius, paint);
        // The drawable spans the inner circle's width and scannerLineWidth of height, ending at
        // scannerLinePosition.
        mScannerRect.set(
                xCenter - interiorCircleRadius,
                scannerLinePosition - scannerLineWidth,
                width - (xCenter - interiorCircleRadius),
                scannerLinePosition);
        mScanner.setBounds(mScannerRect);

        // The clip rect is inset horizontally by half the ring width. With corner radius
        // interiorCircleRadius, it gives a rounded shape close to the inner circle.
        rectF.set(xCenter - interiorCircleRadius + interiorCircleWidth / 2,
                yCenter - interiorCircleRadius,
                width - (xCenter - interiorCircleRadius + interiorCircleWidth / 2),
                yCenter + interiorCircleRadius);
        path.reset();
        path.addRoundRect(rectF, interiorCircleRadius, interiorCircleRadius, Path.Direction.CW);
        // The clip comes after every other shape, so it limits only the scan line and not the
        // mask, arcs or ring.
        canvas.clipPath(path);

        mScanner.draw(canvas);
    }

    public int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
