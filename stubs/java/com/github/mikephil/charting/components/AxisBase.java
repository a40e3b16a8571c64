// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.AxisBase): an
// axis's lines and its range; a range set here overrides the one taken from the data.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mGranularityEnabled;
    protected boolean mCustomAxisMin;
    protected boolean mCustomAxisMax;
    public float mAxisMinimum;
    public float mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /** Takes the range from the data where none was set, with 10 % room above and below. */
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        if (range == 0f) {
            range = 1f;
        }
        float min = mCustomAxisMin ? mAxisMinimum : dataMin - range * 0.1f;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + range * 0.1f;
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
