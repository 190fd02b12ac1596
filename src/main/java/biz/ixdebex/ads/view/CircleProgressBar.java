/*
 * Draws a ring progress indicator sized to the smaller of the view's width and height. Every
 * setter stores its value and calls invalidate, so onDraw works out the arc again from the current
 * progress, min and max on each pass. setProgressWithAnimation drives setProgress through an
 * ObjectAnimator instead of setting the value at once.
 */
package biz.ixdebex.ads.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Countdown ring: a faint full circle, and over it the arc of the progress between min and max in
 * the set colour, starting at the top and going clockwise.
 */
public class CircleProgressBar extends View {
    private static final float STROKE_WIDTH = 6f;

    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(STROKE_WIDTH);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(STROKE_WIDTH);
        setColor(Color.GRAY);
    }

    public void setColor(int color) {
        arcPaint.setColor(color);
        // The background ring keeps the same RGB at a quarter of the alpha, by integer division,
        // so an opaque colour (alpha 255) gives a ring alpha of 63.
        ringPaint.setColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /** Animates from the current progress to the given one. */
    public void setProgressWithAnimation(float progress) {
        // The animator finds the float property by name through setProgress, so each animated
        // value also invalidates and redraws; a run lasts 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", this.progress, progress);
        animator.setDuration(300);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = STROKE_WIDTH / 2;
        float size = Math.min(getWidth(), getHeight());
        // Insetting by half the stroke width keeps the stroke, which is centred on the oval's
        // edge, inside the view's bounds.
        oval.set(half, half, size - half, size - half);
        canvas.drawOval(oval, ringPaint);
        float range = max - min;
        // Progress is clamped to the range between min and max before scaling. With min 0 and max
        // 100, a progress of 25 sweeps 90 degrees and 150 sweeps 360; if max is not above min, no
        // arc is drawn.
        float sweep = range <= 0 ? 0 : 360f * Math.max(0, Math.min(progress - min, range)) / range;
        canvas.drawArc(oval, -90, sweep, false, arcPaint);
    }
}
