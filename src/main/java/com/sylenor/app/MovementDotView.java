/*
 * Draws a circular dial with crosshair axes, a dot offset by the x and y motion components, and a
 * white ring whose size and opacity follow a decaying peak magnitude. setMotion stores the latest
 * values, folds the magnitude into the peak and requests a redraw, which onDraw then renders from
 * the stored fields.
 */
package com.sylenor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Small dial showing the live motion vector and a decaying peak pulse. */
public final class MovementDotView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulse = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x, y, z, peak;

    public MovementDotView(Context context) {
        super(context);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dp(2));
        ring.setColor(Color.rgb(110, 114, 118));
        axis.setStrokeWidth(dp(1));
        axis.setColor(Color.rgb(75, 79, 83));
        dot.setColor(Color.rgb(255, 210, 31));
        pulse.setStyle(Paint.Style.STROKE);
        pulse.setStrokeWidth(dp(3));
        pulse.setColor(Color.WHITE);
    }

    public void setMotion(float x, float y, float z, float magnitude) {
        // Each call decays the old peak by 12 percent unless the new magnitude is higher; for
        // example, 10 then 0 then 0 gives 10, 8.8 and about 7.74, so the decay rate follows the
        // call rate, not elapsed time.
        this.x = x; this.y = y; this.z = z; peak = Math.max(magnitude, peak * 0.88f);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
        // The radius is 39 percent of the shorter side, and never less than 10 px.
        float radius = Math.max(10f, Math.min(w, h) * 0.39f);
        canvas.drawCircle(cx, cy, radius, ring);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, axis);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, axis);
        // The scale follows the larger of x and y with a floor of 4; for example, x 2 and y 1 use
        // scale 4 and place the dot at a half and a quarter of 82 percent of the radius.
        float scale = Math.max(4f, Math.max(Math.abs(x), Math.abs(y)) * 1.25f);
        float dx = Math.max(-1f, Math.min(1f, x / scale)) * radius * 0.82f;
        float dy = Math.max(-1f, Math.min(1f, y / scale)) * radius * 0.82f;
        canvas.drawCircle(cx + dx, cy + dy, dp(7), dot);
        // The pulse shows only above 1; its alpha rises from 70 toward 220 at peak 8, and its
        // radius reaches the full ring at peak 9.84.
        if (peak > 1f) {
            pulse.setAlpha((int) (70 + Math.min(1f, peak / 8f) * 150));
            canvas.drawCircle(cx, cy,
                    radius * Math.min(1f, 0.18f + peak / 12f), pulse);
        }
    }

    private float dp(float value) {
        // Converts density-independent pixels to pixels for this display.
        return value * getResources().getDisplayMetrics().density;
    }
}
