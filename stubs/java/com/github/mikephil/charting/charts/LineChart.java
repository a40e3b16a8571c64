// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.charts.LineChart): draws
// each visible data set as a straight line through its points, scaled on its axis's range,
// with its fill, its circles and its value labels through the set's formatter. The component
// lines, axis labels, legend and description are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends BarLineChartBase<LineData> {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSetCount() == 0) {
            return;
        }
        float offset = Utils.convertDpToPixel(15f);
        RectF content = new RectF(getPaddingLeft() + offset, getPaddingTop() + offset,
                getWidth() - getPaddingRight() - offset, getHeight() - getPaddingBottom() - offset);
        mViewPortHandler.restrainViewPort(content.left, content.top, content.right, content.bottom);
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            // Every set with entries is drawn; the library also skips sets whose visibility is
            // switched off.
            if (set.getEntryCount() > 0) {
                drawDataSet(canvas, content, set, i);
            }
        }
    }

    private float[] points(RectF content, ILineDataSet set) {
        YAxis axis = getAxis(set.getAxisDependency());
        float xMin = mData.getXMin();
        float xRange = mData.getXMax() - xMin;
        float yRange = axis.mAxisMaximum - axis.mAxisMinimum;
        float[] points = new float[set.getEntryCount() * 2];
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            points[2 * j] = xRange == 0f ? content.centerX()
                    : content.left + (e.getX() - xMin) / xRange * content.width();
            points[2 * j + 1] = yRange == 0f ? content.centerY()
                    : content.bottom - (e.getY() - axis.mAxisMinimum) / yRange * content.height();
        }
        return points;
    }

    private void drawDataSet(Canvas canvas, RectF content, ILineDataSet set, int index) {
        float[] points = points(content, set);
        // Points are always joined by straight segments whatever the set's mode, while the library
        // draws stepped and bezier modes differently.
        Path line = new Path();
        line.moveTo(points[0], points[1]);
        for (int j = 2; j < points.length; j += 2) {
            line.lineTo(points[j], points[j + 1]);
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(points[points.length - 2], content.bottom);
            fill.lineTo(points[0], content.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int save = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(save);
            } else {
                int color = set.getFillColor();
                fillPaint.setColor(Color.argb(set.getFillAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
                canvas.drawPath(fill, fillPaint);
            }
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(line, linePaint);

        if (set.isDrawCirclesEnabled()) {
            fillPaint.setColor(set.getCircleColor());
            for (int j = 0; j < points.length; j += 2) {
                canvas.drawCircle(points[j], points[j + 1], set.getCircleRadius(), fillPaint);
            }
            if (set.isDrawCircleHoleEnabled()) {
                // The hole is fixed at white and half the circle radius; the library takes both
                // from the set's hole colour and hole radius.
                fillPaint.setColor(Color.WHITE);
                for (int j = 0; j < points.length; j += 2) {
                    canvas.drawCircle(points[j], points[j + 1], set.getCircleRadius() / 2f, fillPaint);
                }
            }
        }

        IValueFormatter formatter = set.getValueFormatter();
        valuePaint.setColor(set.getValueTextColor());
        valuePaint.setTextSize(set.getValueTextSize());
        float valueOffset = set.getCircleRadius() * 1.75f;
        if (!set.isDrawCirclesEnabled()) {
            valueOffset = valueOffset / 2f;
        }
        // A label is drawn for every entry; the library draws values only while value drawing is
        // on and the entry count stays under the chart's maximum visible count.
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            String label = formatter != null
                    ? formatter.getFormattedValue(e.getY(), e, index, mViewPortHandler)
                    : String.valueOf(e.getY());
            canvas.drawText(label, points[2 * j], points[2 * j + 1] - valueOffset, valuePaint);
        }
    }
}
