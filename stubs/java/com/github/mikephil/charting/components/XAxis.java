// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.XAxis).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
