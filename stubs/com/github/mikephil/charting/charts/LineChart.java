/*
 * Draws the data sets as plain polylines from axis ranges worked out again on every onDraw, plus
 * grid, labels, legend, description and the x intro animation; unlike MPAndroidChart there are no
 * gestures, highlighting or markers.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stand-in for MPAndroidChart's LineChart (not available here): a View that keeps what it is given
 * (data sets, axes, description, legend) and draws each data set as a plain polyline, with grid
 * lines and labels for the x axis and the two y axes, the legend below and the description in the
 * bottom right corner. It has no touch gestures: the touch, drag and scale switches do nothing.
 */
public class LineChart extends View {

    // about this many labels along each axis
    private static final int LABEL_COUNT = 5;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean drawGridBackground = false;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    // share of the x range drawn (0..1), moved by the intro animation
    private float phaseX = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    /**
     * Empty, like the drag and scale switches below: the chart never reacts to touch, while in the
     * library these turn its gestures on and off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    /** Draw again after the data changed. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Draws the lines from left to right in durationMillis, along the easing curve. */
    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Writes the chart's image as PNG into DCIM on external storage, named fileName (".png" added
     * unless it ends so). quality is handed to the encoder. Returns whether the file was written.
     */
    public boolean saveToGallery(String fileName, int quality) {
        // Only the file is written, with no media store entry, so a gallery may not list it until
        // the file is scanned; the library also inserts the image into the media store.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return saveImage(new File(dir, fileName.endsWith(".png") ? fileName : fileName + ".png"), quality);
    }

    /**
     * Writes the chart's image as PNG to title + ".png" in the folder pathOnSD of external storage
     * ("" for its root). Returns whether the file was written.
     */
    public boolean saveToPath(String title, String pathOnSD) {
        File dir = new File(Environment.getExternalStorageDirectory(), pathOnSD);
        return saveImage(new File(dir, title + ".png"), 100);
    }

    private boolean saveImage(File file, int quality) {
        if (getWidth() <= 0 || getHeight() <= 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        File dir = file.getParentFile();
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // room for the y labels on both sides, the x labels and the legend row below
        RectF area = new RectF(axisLeft.getTextSize() * 3f, xAxis.getTextSize(),
                getWidth() - axisRight.getTextSize() * 3f,
                getHeight() - xAxis.getTextSize() * 1.6f - legend.getTextSize() * 1.6f);
        if (area.width() <= 0 || area.height() <= 0) return;
        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(area, paint);
        }
        // With no data only the description is drawn; the library shows its no-data text instead.
        if (data != null) {
            float[] xRange = range(xAxis, null);
            float[] leftRange = range(axisLeft, YAxis.AxisDependency.LEFT);
            float[] rightRange = range(axisRight, YAxis.AxisDependency.RIGHT);
            drawXAxis(canvas, area, xRange);
            drawYAxis(canvas, area, axisLeft, leftRange, true);
            drawYAxis(canvas, area, axisRight, rightRange, false);
            for (ILineDataSet set : data.getDataSets()) {
                boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
                drawDataSet(canvas, area, set, xRange, left ? leftRange : rightRange);
            }
            drawLegend(canvas);
        }
        drawDescription(canvas);
    }

    // the axis' range: its fixed ends, else the lowest and highest x (side null) or y of the data
    // sets plotted against that side
    private float[] range(AxisBase axis, YAxis.AxisDependency side) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (side != null && set.getAxisDependency() != side) continue;
            for (Entry e : set.getValues()) {
                float v = side == null ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        // The ends are the exact data extremes here; the library's y axes by default add 10% space
        // above and below the data range.
        min = axis.getAxisMinimum(min);
        max = axis.getAxisMaximum(max);
        if (max <= min) max = min + 1f;
        return new float[]{min, max};
    }

    // position of value v of range between the pixels from (range start) and to (range end)
    private static float toPx(float v, float[] range, float from, float to) {
        return from + (v - range[0]) / (range[1] - range[0]) * (to - from);
    }

    // the label values of an axis: multiples of its step inside the range
    private static float[] labelValues(AxisBase axis, float[] range) {
        float step = axis.getLabelStep(range[1] - range[0], LABEL_COUNT);
        float first = (float) Math.ceil(range[0] / step) * step;
        int count = (int) Math.floor((range[1] - first) / step + 1e-3) + 1;
        float[] values = new float[Math.max(count, 0)];
        for (int k = 0; k < values.length; k++) {
            values[k] = first + k * step;
        }
        return values;
    }

    private void drawXAxis(Canvas canvas, RectF area, float[] range) {
        if (!xAxis.isEnabled()) return;
        paint.setStrokeWidth(1f);
        paint.setTextSize(xAxis.getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v : labelValues(xAxis, range)) {
            float x = toPx(v, range, area.left, area.right);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, area.top, x, area.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getFormattedLabel(v), x, area.bottom + xAxis.getTextSize() * 1.2f, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        }
    }

    private void drawYAxis(Canvas canvas, RectF area, YAxis axis, float[] range, boolean left) {
        if (!axis.isEnabled()) return;
        float edge = left ? area.left : area.right;
        float gap = axis.getTextSize() * 0.3f;
        paint.setStrokeWidth(1f);
        paint.setTextSize(axis.getTextSize());
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v : labelValues(axis, range)) {
            float y = toPx(v, range, area.bottom, area.top);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(area.left, y, area.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setColor(axis.getTextColor());
                canvas.drawText(axis.getFormattedLabel(v), left ? edge - gap : edge + gap, y + axis.getTextSize() / 3f, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(edge, area.top, edge, area.bottom, paint);
        }
    }

    // the line through the set's points (as far as the animation got), then its circles and values
    private void drawDataSet(Canvas canvas, RectF area, ILineDataSet set, float[] xRange, float[] yRange) {
        float xEnd = xRange[0] + (xRange[1] - xRange[0]) * phaseX;
        Path path = new Path();
        boolean first = true;
        for (Entry e : set.getValues()) {
            if (e.getX() > xEnd) continue;
            float x = toPx(e.getX(), xRange, area.left, area.right);
            float y = toPx(e.getY(), yRange, area.bottom, area.top);
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.save();
        canvas.clipRect(area);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth());
        paint.setPathEffect(set.getDashPathEffect());
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(set.getValueTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getValues()) {
            if (e.getX() > xEnd) continue;
            float x = toPx(e.getX(), xRange, area.left, area.right);
            float y = toPx(e.getY(), yRange, area.bottom, area.top);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius(), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                canvas.drawText(String.format(Locale.getDefault(), "%.1f", e.getY()), x,
                        y - set.getCircleRadius() - set.getValueTextSize() * 0.3f, paint);
            }
        }
        canvas.restore();
    }

    // one coloured square and label per named data set, in a row along the bottom
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        float size = legend.getTextSize();
        float x = legend.getXOffset();
        float y = getHeight() - size * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) continue;
            float form = Float.isNaN(set.getFormSize()) ? size * 0.8f : set.getFormSize();
            if (form > 0f) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, y - form, x + form, y, paint);
                x += form + size * 0.3f;
            }
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x, y, paint);
            x += paint.measureText(label) + size;
        }
    }

    private void drawDescription(Canvas canvas) {
        String text = description.getText();
        if (!description.isEnabled() || text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(description.getTextColor());
        paint.setTextSize(description.getTextSize());
        paint.setTextAlign(description.getTextAlign());
        canvas.drawText(text, getWidth() - description.getXOffset(), getHeight() - description.getTextSize() * 0.5f, paint);
    }
}
