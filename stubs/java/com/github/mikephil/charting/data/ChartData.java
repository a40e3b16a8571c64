// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.data.ChartData): the data
// sets of a chart and their combined range; value-label settings reach every set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;
    private float xMin, xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];

    @SafeVarargs
    public ChartData(T... dataSets) {
        this(new ArrayList<T>(Arrays.asList(dataSets)));
    }

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    /** Recomputes the ranges after the sets' entries changed. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        Arrays.fill(yMin, Float.MAX_VALUE);
        Arrays.fill(yMax, -Float.MAX_VALUE);
        for (T set : mDataSets) {
            set.calcMinMax();
            if (set.getEntryCount() == 0) {
                continue;
            }
            int axis = set.getAxisDependency().ordinal();
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
            yMin[axis] = Math.min(yMin[axis], set.getYMin());
            yMax[axis] = Math.max(yMax[axis], set.getYMax());
        }
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        // With no set on this axis this stays Float.MAX_VALUE; the library returns the other
        // axis's minimum instead.
        return yMin[axis.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        // Likewise -Float.MAX_VALUE here, where the library falls back to the other axis's
        // maximum.
        return yMax[axis.ordinal()];
    }

    public void setValueTextColor(int color) {
        for (T set : mDataSets) {
            set.setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (T set : mDataSets) {
            set.setValueTextSize(size);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        for (T set : mDataSets) {
            set.setHighlightEnabled(enabled);
        }
    }
}
