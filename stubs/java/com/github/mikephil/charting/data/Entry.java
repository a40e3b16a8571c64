// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.data.Entry): one point.
package com.github.mikephil.charting.data;

/**
 * Lacks MPAndroidChart's setX, so x stays fixed.
 */
public class Entry extends BaseEntry {
    private float x;

    public Entry(float x, float y) {
        super(y);
        this.x = x;
    }

    public Entry(float x, float y, Object data) {
        super(y, data);
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
