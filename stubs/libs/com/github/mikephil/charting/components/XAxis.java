// Stand-in for MPAndroidChart's XAxis: a plain holder of its settings.
package com.github.mikephil.charting.components;

public class XAxis {
    private boolean drawGridLines = true;
    private float gridLineWidth = 1f;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setGridLineWidth(float gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }
}
