/*
 * Custom view that plots the last 120 motion samples as a line, with dots at flagged impacts.
 * addSample writes into a fixed circular buffer and invalidates, and onDraw replays the buffer
 * from oldest to newest, scaling the height to the recent peak. clear rewinds the buffer so
 * nothing is drawn until two new samples arrive.
 */
package com.sylenor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Arrays;

/** Lightweight scrolling ride view drawn from the last few samples; no chart library. */
public final class RoadMotionView extends View {
    /**
     * Both arrays share one slot index; index is the next write position and count is the number
     * of filled slots, at most 120.
     */
    private final float[] values = new float[120];
    private final boolean[] impacts = new boolean[120];
    private int count;
    private int index;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoadMotionView(Context context) {
        super(context);
        line.setColor(Color.rgb(255, 210, 31));
        line.setStrokeWidth(dp(2.5f));
        line.setStyle(Paint.Style.STROKE);
        grid.setColor(Color.rgb(70, 73, 77));
        grid.setStrokeWidth(dp(1f));
        marker.setColor(Color.WHITE);
        marker.setStyle(Paint.Style.FILL);
        setBackgroundColor(Color.rgb(28, 30, 33));
    }

    public void addSample(float bumpyMotion) {
        addSample(bumpyMotion, false);
    }

    public void addSample(float bumpyMotion, boolean suspected) {
        // Negative motion is stored as zero, so the line never drops below the baseline.
        values[index] = Math.max(0f, bumpyMotion);
        impacts[index] = suspected;
        index = (index + 1) % values.length;
        if (count < values.length) count++;
        invalidate();
    }

    public void clear() {
        count = 0;
        index = 0;
        Arrays.fill(impacts, false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        canvas.drawLine(0, height * 0.25f, width, height * 0.25f, grid);
        canvas.drawLine(0, height * 0.50f, width, height * 0.50f, grid);
        canvas.drawLine(0, height * 0.75f, width, height * 0.75f, grid);
        // Grid lines are drawn first so an empty view still shows them; a path needs at least two
        // points.
        if (count < 2) return;
        float max = 2.5f;
        for (int i = 0; i < count; i++) {
            // Maps i to buffer slots from oldest to newest; with count 120 and index 5, i = 0
            // reads slot 5 and i = 119 reads slot 4.
            float value = values[(index - count + i + values.length) % values.length];
            if (value > max) max = value;
        }
        // Scale to the recent peak with some headroom, kept between 2.5 and 10.
        max = Math.min(10f, Math.max(2.5f, max * 1.15f));
        Path path = new Path();
        for (int i = 0; i < count; i++) {
            int read = (index - count + i + values.length) % values.length;
            float x = count == 1 ? 0f : i * (width / (count - 1f));
            // Keeps a 3 dp margin above and below, so zero sits 3 dp above the bottom edge.
            float y = height - Math.min(1f, values[read] / max) * (height - dp(6f)) - dp(3f);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, line);
        for (int i = 0; i < count; i++) {
            int read = (index - count + i + values.length) % values.length;
            if (!impacts[read]) continue;
            float x = count == 1 ? 0f : i * (width / (count - 1f));
            float y = height - Math.min(1f, values[read] / max) * (height - dp(6f)) - dp(3f);
            canvas.drawCircle(x, y, dp(4f), marker);
        }
    }

    /**
     * Converts density-independent pixels to pixels using the screen density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
