// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.YAxis): a
// left or right value axis; each data set is scaled on the axis it depends on.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency axisDependency;
    private boolean drawZeroLine;

    public YAxis(AxisDependency position) {
        axisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }
}
