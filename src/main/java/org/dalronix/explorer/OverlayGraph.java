package org.dalronix.explorer;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Overlay displays infared data
 */
public abstract class OverlayGraph {
  Paint linePaint, solidPaint, textPaint;
  float[][] data;   // [column][row]
  float resolution = 1f;
  int nx, ny, step = 4;   // step size between sampling points
  private float strokeWidth = 4f;

  /**
   * True only when c lies strictly between a and b, in either order. A c equal to an endpoint, or
   * any c when a == b, gives false.
   */
  static final public boolean between(float a, float b, float c) {
    return (c < Math.max(a, b) && c > Math.min(a, b));
  }

  public OverlayGraph() {
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(strokeWidth);
    linePaint.setColor(Color.GRAY);

    solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    solidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    solidPaint.setStrokeWidth(strokeWidth);
    solidPaint.setColor(Color.LTGRAY);
    solidPaint.setAlpha(200);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
  }

  public int getLineColor() {
    return linePaint.getColor();
  }

  public void setLineColor(int color) {
    linePaint.setColor(color);
  }

  public float getStep() {
    return resolution;
  }

  public void setStep(float res) {
    resolution = res;
  }

  /** Set the temperature data used for analysis
      @param rgb Int array as color pixel data used to to determine temperature data
      @param w Width of the rgb data
      @param h Height of the rgb data
  */
  public void setData(int[] rgb, int w, int h) {
    // Integer division drops any remainder of w, so w = 160 with step 4 gives 40 columns.
    nx = w/step;    // number of columns
    ny = h/step;    // number of rows
    // The grid is reused while its size matches, so repeated frames of the same size do not
    // reallocate.
    if (data==null || data.length!=nx || data[0].length!=ny)
      data = new float[nx][ny];
    // Collect temperature data along a grid from the pixel data at a set scanning distance (step)
    for (int x = 0; x < nx*step; x+=step)
      for (int y = 0; y < ny*step; y+=step)
        data[x/step][y/step] = ThermalCameraActivity.toCelsius(rgb[y*w+x]);
  }
}
