/*
 * Draws a pink 270-degree arc that turns one full circle per second. A repeating linear animator
 * moves startAngle from 0 to 360 over 1000 ms and invalidates on each frame, and onDraw paints the
 * arc at that angle. The animator starts at construction, is cancelled on detach and restarted on
 * attach.
 */
package com.tellalin.adpie.sdk.ui.progressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SpinningLoaderView extends View {

    private Paint paint;
    private ValueAnimator animator;
    private float sweepAngle = 270f;
    private float startAngle = 0f;
    private int spinnerColor = Color.parseColor("#FF4081"); // 핑크

    public SpinningLoaderView(Context context) {
        super(context);
        init();
    }

    public SpinningLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
        paint.setColor(spinnerColor);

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
        // After the cancel on detach, isStarted is false, so reattaching starts the spin again
        // from 0.
        if (animator != null && !animator.isStarted()) animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float stroke = paint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so part of it would spill past the view bounds
        // without a margin. With the 8-pixel stroke the inset is 12, giving an oval from 12 to 88
        // in a 100 by 100 view.
        float inset = stroke * 1.5f;   // 선 굵기 고려한 여백
        RectF oval = new RectF(
                inset,
                inset,
                getWidth() - inset,
                getHeight() - inset
        );

        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }
}
