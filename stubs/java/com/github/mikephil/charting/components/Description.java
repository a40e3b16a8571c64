// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.Description):
// the chart's description; the small chart replacement draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
