/*
 * Draws a sleep timeline as side-by-side vertical bands, one per array entry, each filled with the
 * color for its stage number. An empty array draws nothing.
 */
package com.galvovan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;

/** Small native chart: categorical stages plus explicit unknown minutes. */
public final class SleepChart extends View {
    private JSONArray stages = new JSONArray();
    private final Paint paint = new Paint();

    public SleepChart(Context context, JSONArray timeline) {
        super(context);
        stages = timeline;
        setContentDescription("Fases estimadas del wearable; gris indica minutos sin registro");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] colors = {0xFFD9E4DD, 0xFF67429D, 0xFFA88ACC, 0xFFC66B9B, 0xFFD5A04E};
        for (int i = 0; i < stages.length(); i++) {
            // Non-numeric entries read as stage 0, which is drawn in the first color.
            int stage = stages.optInt(i, 0);
            // Stages are clamped to the five colors, so 7 draws as index 4 and -1 as index 0.
            paint.setColor(colors[Math.max(0, Math.min(colors.length - 1, stage))]);
            // Band i spans width·i/n to width·(i+1)/n; with a width of 300 and 60 entries, each
            // band is 5 pixels wide.
            float left = (float) getWidth() * i / stages.length();
            float right = (float) getWidth() * (i + 1) / stages.length();
            canvas.drawRect(left, 0, right, getHeight(), paint);
        }
    }
}
