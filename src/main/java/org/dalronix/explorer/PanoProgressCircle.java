package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.dalronix.explorer.ui.MovableImageView;

/** Circle used to depict progress of panoramic photo capture
 */
public class PanoProgressCircle extends MovableImageView {
  /**
   * Draws one pie segment per capture position, with a count and compass marks.
   */
  private Paint linePaint;
  private Paint backgroundPaint;
  private Paint edgeLinePaint;
  private Paint foregroundPaint;
  private Paint highlightPaint;
  private Paint textPaint;
  private Rect bounds;

  /**
   * One entry per capture position, where true means captured. current holds the number of true
   * entries.
   */
  private boolean[] status;
  private int current = 0;

  /** Draw a progress circle for pano start and end points
   * @param context
   */
  public PanoProgressCircle(Context context) {
    super(context);
    init();
  }
  /** Draw a progress circle for pano start and end points
  * @param context
  */
  public PanoProgressCircle(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  /** Draw a progress circle for pano start and end points
   * @param context
   */
  public PanoProgressCircle(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /** Set up styling for pano points
   *
   */
  private void init() {
    float textSize = 20f;
    // For North-South-East-West lines
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setStrokeWidth(2f);
    linePaint.setTextSize(textSize);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setColor(Color.LTGRAY);
    // For background behind points (translucent black)
    backgroundPaint = new Paint();
    backgroundPaint.setAntiAlias(true);
    backgroundPaint.setStyle(Paint.Style.FILL);
    backgroundPaint.setColor(Color.BLACK);
    backgroundPaint.setAlpha(100);
    // For text drawing (progress count in center)
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(textSize + 10f);
    textPaint.setColor(Color.LTGRAY);
    // Line around edge of the circle
    edgeLinePaint = new Paint();
    edgeLinePaint.setAntiAlias(true);
    edgeLinePaint.setStrokeWidth(5f);
    edgeLinePaint.setStyle(Paint.Style.STROKE);
    edgeLinePaint.setColor(Color.GRAY);
    // Software rendering is used so the shadow layer set below is drawn on the circle stroke.
    // Older hardware-accelerated pipelines ignore shadows on shapes.
    setLayerType(View.LAYER_TYPE_SOFTWARE, edgeLinePaint);
    edgeLinePaint.setShadowLayer(10.0f, 2.0f, 2.0f, Color.BLACK);
    // For marked positions while capture is incomplete (gray)
    foregroundPaint = new Paint();
    foregroundPaint.setAntiAlias(true);
    foregroundPaint.setStyle(Paint.Style.FILL);
    foregroundPaint.setColor(this.getResources().getColor(R.color.gray, null));
    // For marked positions once all are done (green)
    highlightPaint = new Paint();
    highlightPaint.setAntiAlias(true);
    highlightPaint.setStyle(Paint.Style.FILL);
    highlightPaint.setColor(this.getResources().getColor(R.color.green, null));
    bounds = new Rect();
  }

  /** Draw the custom circle displayed on the view
   * @param canvas
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Halving is done in int before conversion, so a width of 201 gives cx = 100.
    float cx = getMeasuredWidth() / 2;
    float cy = getMeasuredHeight() / 2;
    // Uses the smaller half-size, so the circle fits. A 200x200 view gives r = 80.
    float r = (float) (Math.min(cx, cy) * 0.8);
    // s, e, t, b bound the circle. dB and dR mark where the 10-pixel compass ticks end inside the
    // edge.
    float s = cx - r, e = cx + r, t = cy - r, b = cy + r, dB = b - 10, dR = e - 10;
    canvas.drawCircle(cx, cy, r, backgroundPaint);
    canvas.drawCircle(cx, cy, r, edgeLinePaint);

    if (status != null) {
      // Once every position is captured, all segments switch to the highlight color.
      boolean done = current == status.length;
      // Each segment spans 360 / length degrees, so 8 positions give 45 degrees each.
      float rotate = (float) Math.toDegrees(Math.PI * 2 / status.length);
      for (int i = 0; i < status.length; i++)
        if (status[i]) {
          // drawArc measures angles clockwise from 3 o'clock, so subtracting 90 makes segment 0
          // start at the top.
          float q = i * rotate - 90;
          // useCenter true fills a wedge from the center rather than a thin arc.
          canvas.drawArc(s, t, e, b, q, rotate, true, done ? highlightPaint : foregroundPaint);
        }
        // Label the completion count
        String countLabel = current + "/"+status.length;
        textPaint.getTextBounds(countLabel, 0, countLabel.length(), bounds);
        float x = cx - bounds.width() / 2f;
        float y = cy + bounds.height() / 2f;
        canvas.drawText(countLabel, x, y, textPaint);
    }

    // Bearings
    canvas.drawLine(cx,b,cx,dB,linePaint);
    canvas.drawLine(cx,t,cx,t+10,linePaint);
    canvas.drawLine(e,cy,dR,cy,linePaint);
    canvas.drawLine(s,cy,s+10,cy,linePaint);

    // Shifts the labels left and down so each letter sits roughly centered on its tick.
    cx-=5;cy+=5;
    canvas.drawText("N",cx,t+30,linePaint);
    canvas.drawText("S",cx,b-20,linePaint);
    canvas.drawText("E",e-30,cy,linePaint);
    canvas.drawText("W",s+18,cy,linePaint);
  }

  // Assign the status of each point as either true or false
  void setStatus(boolean[] status) {
    this.status = status;
    current = 0;
    if (status != null)
      for (boolean b : status)
        if (b == true)
          current++;
  }
}
