package org.dalronix.explorer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

/**
 * Draws contour lines over the inherited grid, one line for each multiple of resolution that lies
 * inside the lower and upper bounds.
 */
public class Isotherms extends OverlayGraph {

    // Bounds
    private float upperBound = 20f, lowerBound = 0f;
    /**
     * The bounds as level indices (bound / resolution). With resolution 1 and an upper bound of 20
     * this gives 20. They are recomputed whenever a bound or the data changes.
     */
    private int iLowerBound, iUpperBound;

    // Parameters for drawing graph
    private float cellSize;
    private PointF pa, pb;
    private Canvas canvas;

    public Isotherms() {

        resolution = 1f;

        pa = new PointF();
        pb = new PointF();

        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);

        canvas = new Canvas();
    }

    public void setData(int[] rgb, int w, int h) {

        super.setData(rgb, w, h);
        setBounds();
    }

    private void setBounds() {

        // The cast truncates toward zero. With resolution 0.5, a lower bound of 1.3 gives 2.6,
        // which becomes index 2.
        iLowerBound = (int) (lowerBound / resolution);
        iUpperBound = (int) (upperBound / resolution);
    }

    public float getUpperBound() {

        return upperBound;
    }

    public void setUpperBound(float upperBound) {

        this.upperBound = upperBound;

        setBounds();
    }

    public float getLowerBound() {

        return lowerBound;
    }

    public void setLowerBound(float lowerBound) {

        this.lowerBound = lowerBound;

        setBounds();
    }

    public void draw(Bitmap bitmap) {

        // Cells are square and sized from the width. For example, 320 px over 32 columns gives 10
        // px per cell.
        cellSize = (float) bitmap.getWidth() / nx;

        canvas.setBitmap(bitmap);

        // Both loops stop one short, because every step reads the corners at xi + 1 and yi + 1.
        for (int xi = 0; xi < nx - 1; xi++) {
            for (int yi = 0; yi < ny - 1; yi++) {

                // Connect the mid points of the edges at row yi and row yi + 1
                connect(canvas, xi, yi, xi + 1, yi, xi, yi + 1, xi + 1, yi + 1);

                // Connect the mid points of the edges at row yi and column xi
                connect(canvas, xi, yi, xi + 1, yi, xi, yi, xi, yi + 1);

                // Connect the mid points of the edges at row yi and column xi + 1
                connect(canvas, xi, yi, xi + 1, yi, xi + 1, yi, xi + 1, yi + 1);

                // Connect the mid points of the edges at column xi and column xi + 1
                connect(canvas, xi, yi, xi, yi + 1, xi + 1, yi, xi + 1, yi + 1);

                // Connect the mid points of the edges at column xi and row yi + 1
                connect(canvas, xi, yi, xi, yi + 1, xi, yi + 1, xi + 1, yi + 1);

                // Connect the mid points of the edges at column xi + 1 and row yi + 1
                connect(canvas, xi + 1, yi, xi + 1, yi + 1, xi, yi + 1, xi + 1, yi + 1);
            }
        }
    }

    /**
     * Tests one pair of cell edges. For each level that crosses both edges, it draws a segment
     * between the two crossing points.
     */
    private void connect(Canvas canvas, int xi0, int yi0, int xi1, int yi1, int xi2, int yi2, int xi3, int yi3) {

        float z0 = data[xi0][yi0];
        float z1 = data[xi1][yi1];
        float z2 = data[xi2][yi2];
        float z3 = data[xi3][yi3];
        
        float zLow = Math.min(Math.min(z0, z1), Math.min(z2, z3));
        float zHigh = Math.max(Math.max(z0, z1), Math.max(z2, z3));

        int iLow = (int) Math.floor(zLow / resolution);
        int iHigh = (int) Math.floor(zHigh / resolution);

        // When the lowest and highest corner values round down to the same index, nothing is drawn
        // for this pair.
        if (iLow < iHigh) {
            for (int level = iLow; level <= iHigh; level++) {

                float z = level * resolution;

                // A segment needs the level to fall between the end values on both edges.
                if (between(z0, z1, z) && between(z2, z3, z)) {

                    // The lower bound is inclusive and the upper bound is exclusive.
                    if (level < iUpperBound && level >= iLowerBound) {

                        // pa and pb are shared fields, so every call overwrites them before
                        // drawing.
                        interpolate(z0, z1, xi0, yi0, xi1, yi1, z, pa);
                        interpolate(z2, z3, xi2, yi2, xi3, yi3, z, pb);

                        canvas.drawLine(pa.x, pa.y, pb.x, pb.y, linePaint);
                    }
                }
            }
        }
    }

    private void interpolate(float z0, float z1, int xi0, int yi0, int xi1, int yi1, float z, PointF p) {

        // t is the fraction of the way from z0 to z1. With z0 = 10, z1 = 20 and z = 12.5, t is
        // 0.25.
        float t = (z - z0) / (z1 - z0);
        float u = 1 - t;

        // The + 0.5 places each grid value at the centre of its cell.
        p.x = (u * (xi0 + 0.5f) + t * (xi1 + 0.5f)) * cellSize;
        p.y = (u * (yi0 + 0.5f) + t * (yi1 + 0.5f)) * cellSize;
    }
}
