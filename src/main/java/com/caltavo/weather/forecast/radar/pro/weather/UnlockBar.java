/*
 * Tracks one horizontal drag. The thumb offset is the finger's distance from where it went down,
 * clamped between zero and the track length minus the thumb's diameter, and each move redraws the
 * bar. On release, the offset decides between unlocking and resetting; a cancelled gesture always
 * resets. After an unlock the thumb stays at the end until reset is called.
 */
package com.caltavo.weather.forecast.radar.pro.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltavo.weather.forecast.radar.pro.R;

/**
 * Slide-to-unlock bar of the lock screen: a round thumb dragged along the track. Reaching the far
 * end calls OnUnlockListener.onUnlock; letting go earlier puts the thumb back.
 */
public class UnlockBar extends View {

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnUnlockListener onUnlockListener;
    private float downX;
    private float thumbOffset;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        onUnlockListener = listener;
    }

    /** Puts the thumb back at the start. */
    public void reset() {
        thumbOffset = 0;
        invalidate();
    }

    /**
     * The thumb's diameter equals the view height, so its travel is width minus height. A 400 x 80
     * bar gives 320, and a bar taller than it is wide gives 0.
     */
    private float maxOffset() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Returning true claims the gesture, so the later move and up events come to this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left of the starting point keeps the thumb at 0, and overshooting the
                // end keeps it at maxOffset.
                thumbOffset = Math.min(Math.max(0, event.getX() - downX), maxOffset());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The maxOffset() > 0 check keeps a zero-length track from unlocking on a plain
                // tap. Without a listener the thumb springs back.
                if (maxOffset() > 0 && thumbOffset >= maxOffset() && onUnlockListener != null) {
                    onUnlockListener.onUnlock();
                } else {
                    reset();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        paint.setColor(0x66FFFFFF);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 0.6f);
        // Moving the baseline down by a third of the text size centers the label vertically.
        canvas.drawText(getContext().getString(R.string.slide_to_unlock), getWidth() / 2f, radius + paint.getTextSize() / 3, paint);
        // The thumb center starts one radius from the left edge, and its radius is 85% of half the
        // height, leaving a margin inside the track.
        canvas.drawCircle(radius + thumbOffset, radius, radius * 0.85f, paint);
    }
}
