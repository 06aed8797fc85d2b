/*
 * Draws one marker symbol centered on a horizontal line, picked by an integer code: 1 to 5 are a
 * filled square, up and down triangles, rhombus and star, 6 to 11 are their outlined forms
 * starting with a circle, and 0 or any other value is a filled circle. The center is recomputed on
 * each draw, and each shape path is built by IconFactory on first need and then reused.
 */
package org.dalronix.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SymbolView extends View {

    /**
     * symbolRadius is the base half-size in pixels that every shape scales from; xc and yc hold
     * the view center and are valid only after onDraw sets them.
     */
    private int symbol, xc, yc,
            symbolRadius = 16;
    private Paint solidSymbolPaint, emptySymbolPaint;
    private Paint linePaint;

    /**
     * Built on first need and kept for the view's lifetime, so each path's size is fixed by the
     * radius used when it was built.
     */
    private Path triangleUpPath, triangleDownPath, rhombusPath, starPath;

    public SymbolView(Context context) {
        super(context);
        init();
    }

    public SymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SymbolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The fill and outline paints share a color, so a solid shape is a filled area with a stroked
     * edge drawn over it.
     */
    private void init() {
        // Set up a default paint for filling the symbol.
        solidSymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solidSymbolPaint.setStyle(Paint.Style.FILL);
        solidSymbolPaint.setColor(Color.LTGRAY);

        // Set up a default paint for the symbol outline.
        emptySymbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptySymbolPaint.setStyle(Paint.Style.STROKE);
        emptySymbolPaint.setStrokeWidth(4);
        emptySymbolPaint.setColor(Color.LTGRAY);

        // Set up a default paint for drawing the connecting line.
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth(),
            height = getHeight();

        xc = width / 2;
        yc = height / 2;

        float radius;

        // Drawn before the symbol so the symbol covers its middle; it spans the width minus 20
        // pixels at each end.
        canvas.drawLine(20, yc, width - 20, yc, linePaint);

        switch (symbol) {
            case 1:
                drawRect(canvas, symbolRadius, true);
                break;

            case 2:
                // Triangles scale by 1.2: here 19.2, a 38.4 pixel path box, while case 8 truncates
                // to 19, a 38 box; both cases share the cached path, so whichever code draws first
                // fixes its size.
                radius = 1.2f * symbolRadius;
                if (triangleUpPath == null)
                    triangleUpPath = IconFactory.getTriangleUp(radius * 2, radius * 2);
                drawTriangleUp(canvas, radius, true);
                break;

            case 3:
                radius = (int) (1.2f * symbolRadius);
                if (triangleDownPath == null)
                    triangleDownPath = IconFactory.getTriangleDown(radius * 2, radius * 2);
                drawTriangleDown(canvas, radius, true);
                break;

            case 4:
                // Rhombus scales by 1.4, truncated: with radius 16 that is 22, a 44 pixel box.
                radius = (int) (1.4f * symbolRadius);
                if (rhombusPath == null)
                    rhombusPath = IconFactory.getRhombus(radius * 2, radius * 2);
                drawRhombus(canvas, radius, true);
                break;

            case 5:
                // The star path is built at three times the base radius with five points; the
                // radius passed to drawStar only sets its offset.
                if (starPath == null)
                    starPath = IconFactory.getStar(symbolRadius * 3, 5);
                drawStar(canvas, 2 * symbolRadius, true);
                break;

            case 6:
                drawCircle(canvas, symbolRadius, false);
                break;

            case 7:
                drawRect(canvas, symbolRadius, false);
                break;

            case 8:
                radius = (int) (1.2f * symbolRadius);
                if (triangleUpPath == null)
                    triangleUpPath = IconFactory.getTriangleUp(radius * 2, radius * 2);
                drawTriangleUp(canvas, radius, false);
                break;

            case 9:
                radius = (int) (1.2f * symbolRadius);
                if (triangleDownPath == null)
                    triangleDownPath = IconFactory.getTriangleDown(radius * 2, radius * 2);
                drawTriangleDown(canvas, radius, false);
                break;

            case 10:
                radius = (int) (1.4f * symbolRadius);
                if (rhombusPath == null)
                    rhombusPath = IconFactory.getRhombus(radius * 2, radius * 2);
                drawRhombus(canvas, radius, false);
                break;

            case 11:
                if (starPath == null)
                    starPath = IconFactory.getStar(symbolRadius * 3, 5);
                drawStar(canvas, 2 * symbolRadius, false);
                break;

            case 0:
            default:
                drawCircle(canvas, symbolRadius, true);
                break;
        }
    }

    /**
     * Solid shapes are filled and then stroked with the same bounds so the outline sits on top;
     * hollow shapes get only the stroke.
     */
    private void drawCircle(Canvas canvas, float radius, boolean solid) {
        if (solid)
            canvas.drawOval(xc - radius, yc - radius, xc + radius, yc + radius, solidSymbolPaint);
        canvas.drawOval(xc - radius, yc - radius, xc + radius, yc + radius, emptySymbolPaint);
    }

    private void drawRect(Canvas canvas, float radius, boolean solid) {
        if (solid)
            canvas.drawRect(xc - radius, yc - radius, xc + radius, yc + radius, solidSymbolPaint);
        canvas.drawRect(xc - radius, yc - radius, xc + radius, yc + radius, emptySymbolPaint);
    }

    private void drawTriangleUp(Canvas canvas, float radius, boolean solid) {
        canvas.save();
        // save and restore keep this shift local; the path origin lands one radius left of and
        // 1.25 radii above center, so with radius 19.2 it sits at xc minus 19.2 and yc minus 24.
        canvas.translate(xc - radius, yc - 1.25f * radius);
        if (solid)
            canvas.drawPath(triangleUpPath, solidSymbolPaint);
        canvas.drawPath(triangleUpPath, emptySymbolPaint);
        canvas.restore();
    }

    private void drawTriangleDown(Canvas canvas, float radius, boolean solid) {
        canvas.save();
        // Only 0.75 radii above center, so with radius 19 the origin is at yc minus 14.25.
        canvas.translate(xc - radius, yc - 0.75f * radius);
        if (solid)
            canvas.drawPath(triangleDownPath, solidSymbolPaint);
        canvas.drawPath(triangleDownPath, emptySymbolPaint);
        canvas.restore();
    }

    private void drawRhombus(Canvas canvas, float radius, boolean solid) {
        canvas.save();
        canvas.translate(xc - radius, yc - radius);
        if (solid)
            canvas.drawPath(rhombusPath, solidSymbolPaint);
        canvas.drawPath(rhombusPath, emptySymbolPaint);
        canvas.restore();
    }

    private void drawStar(Canvas canvas, float radius, boolean solid) {
        canvas.save();
        // The origin goes 4 pixels right of center and radius plus 2 above it, then the path turns
        // 54 degrees about that point; with radius 32 that is xc plus 4 and yc minus 34.
        canvas.translate(xc + 4, yc - radius - 2);
        canvas.rotate(54);
        if (solid)
            canvas.drawPath(starPath, solidSymbolPaint);
        canvas.drawPath(starPath, emptySymbolPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();

        return super.onTouchEvent(event);
    }

    public int getSymbol() {
        return symbol;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
        invalidate();
    }
}
