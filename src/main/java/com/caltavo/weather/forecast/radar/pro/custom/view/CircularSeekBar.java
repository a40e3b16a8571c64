/*
 * Draws a translucent white half-circle track across the top of a centered square, a yellow arc
 * covering progress/max of it, and a yellow dot at the arc's end. setMax and setProgress store
 * their value and redraw.
 */
package com.caltavo.weather.forecast.radar.pro.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half-circle progress arc of the weather page: the sun's way from sunrise (left) to sunset
 * (right), with a dot at the current progress.
 */
public class CircularSeekBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.YELLOW);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Twice the stroke width serves as the margin and as the dot's radius, which keeps the dot
        // inside the view.
        float pad = progressPaint.getStrokeWidth() * 2;
        // For a 300×200 view at density 1, the stroke is 3, pad is 6, size is 188, left is 56 and
        // top is 6.
        float size = Math.min(getWidth(), getHeight()) - 2 * pad;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        arc.set(left, top, left + size, top + size);
        // A max of zero or less draws no progress. Progress 30 of max 120 gives 45°.
        float sweep = max > 0 ? 180f * progress / max : 0;
        // 180° is the left point; positive sweeps run clockwise over the top to the right.
        canvas.drawArc(arc, 180, 180, false, trackPaint);
        canvas.drawArc(arc, 180, sweep, false, progressPaint);
        // At 225° both cosine and sine are negative, so the dot sits up and to the left of the
        // center, since the y axis points down.
        double angle = Math.toRadians(180 + sweep);
        progressPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(arc.centerX() + (float) Math.cos(angle) * size / 2,
                arc.centerY() + (float) Math.sin(angle) * size / 2, pad, progressPaint);
        // The shared paint goes back to stroke style so the next draw's arc is not filled.
        progressPaint.setStyle(Paint.Style.STROKE);
    }
}
