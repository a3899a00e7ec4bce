/*
 * Draws a pulse line from a JSON array of points, each with an "at" time and a "bpm" value in time
 * order. points() skips input identical to the last string and treats malformed JSON as no points,
 * then requests a redraw. onDraw draws three gridlines, then either a placeholder text or a path
 * scaled to the recent time window and the received bpm range, and rewrites the accessibility
 * description with that range.
 */
package com.galvovan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PulseChart extends View {
  private JSONArray points = new JSONArray();
  private String signature = "";
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public PulseChart(Context context) { super(context); setContentDescription("Evolución del pulso: solo lecturas recibidas del wearable"); }
  public void points(String json) {
    // Comparing the raw string avoids reparsing and redrawing when the same data arrives again.
    if (signature.equals(json)) return; signature = json;
    try { points = new JSONArray(json); } catch (JSONException error) { points = new JSONArray(); }
    invalidate();
  }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); float density = getResources().getDisplayMetrics().density; float w = getWidth(), h = getHeight(), margin = 8 * density;
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor(0xffd9e4dd);
    for (int i = 1; i <= 3; i++) canvas.drawLine(margin, i * h / 4, w - margin, i * h / 4, paint);
    if (points.length() == 0) { paint.setStyle(Paint.Style.FILL); paint.setTextSize(12 * density); paint.setColor(0xff526760); canvas.drawText("La gráfica empieza con el primer valor recibido", margin, h / 2, paint); return; }
    try {
      long newest = points.getJSONObject(points.length() - 1).getLong("at");
      // The window starts at the later of the first point and newest minus 180000, and spread is
      // at least 10000: first 0 and newest 5000 give spread 10000, so the line fills only the left
      // half.
      long oldest = Math.max(points.getJSONObject(0).getLong("at"), newest - 180000);
      long spread = Math.max(10000, newest - oldest);
      int minimum = 255, maximum = 0;
      for (int i = 0; i < points.length(); i++) {
        int bpm = points.getJSONObject(i).getInt("bpm");
        minimum = Math.min(minimum, bpm); maximum = Math.max(maximum, bpm);
      }
      // Vertical scale keeps 5 bpm of room above and below the received range.
      int low = minimum - 5, high = maximum + 5;
      Path path = new Path();
      long previous = 0; float lastX = 0, lastY = 0;
      for (int i = 0; i < points.length(); i++) {
        JSONObject point = points.getJSONObject(i); long at = point.getLong("at");
        lastX = margin + (w - 2 * margin) * (at - oldest) / spread;
        // With readings from 60 to 80 the scale runs from 55 to 85, so 70 lands halfway between
        // the margins.
        lastY = h - margin - (h - 2 * margin) * (point.getInt("bpm") - low) / (high - low);
        // A gap longer than 10000 starts a new subpath, so missing stretches are not bridged by a
        // line.
        if (i == 0 || at - previous > 10000) path.moveTo(lastX, lastY); else path.lineTo(lastX, lastY);
        previous = at;
      }
      paint.setColor(0xffb94556); paint.setStrokeWidth(2 * density); paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint);
      // The dot marks the newest reading.
      paint.setStyle(Paint.Style.FILL); canvas.drawCircle(lastX, lastY, 3 * density, paint);
      paint.setColor(0xff526760); paint.setTextSize(11 * density);
      canvas.drawText(minimum + "–" + maximum + " lpm recibidos", margin, 14 * density, paint);
      setContentDescription("Pulso recibido: mínimo " + minimum + ", máximo " + maximum + " latidos por minuto. " + points.length() + " lecturas; no es un electrocardiograma.");
    } catch (JSONException ignored) { }
  }
}
