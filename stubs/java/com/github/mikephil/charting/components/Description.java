// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.components.Description):
// the chart's description text (empty here, so it draws nothing).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
