package com.talralin.ads.mediation.ui.progressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate spinner that draws a fixed 270° arc whose start angle rotates continuously.
 */
public class SpinningLoaderView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float sweepAngle = 270f;
    private float startAngle = 0f;
    private int spinnerColor = Color.parseColor("#FF4081");
    private ValueAnimator animator;

    public SpinningLoaderView(Context context) {
        super(context);
        init();
    }

    public SpinningLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The paint colour is read from spinnerColor once here, so later changes to the field do not
     * reach the paint.
     */
    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(spinnerColor);

        // One full turn per 1000 ms. The linear interpolator keeps the speed constant through each
        // turn and across the wrap from 360 back to 0.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half of the 8 px stroke lies outside the arc rect, so 12 px padding leaves 8 px clear of
        // the edge. A 100×100 view draws in the rect 12..88.
        float padding = 12f;
        RectF rect = new RectF(
                padding,
                padding,
                getWidth() - padding,
                getHeight() - padding
        );
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
    }
}
