/*
 * Draws isotherm lines over the value grid held by OverlayGraph. rescale turns the temperature
 * bounds into level indices relative to the grid minimum. draw sizes square cells to the canvas
 * and, for every cell, joins the crossing points of each contour level across each pair of the
 * cell's four edges. selectIsotherm narrows drawing to one level, and restoreDefaultBounds widens
 * the bounds again.
 */
package org.dalronix.explorer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

public class ContourMap extends OverlayGraph {

    private float upperBound;
    private float lowerBound;

    private float cellSize;
    private float yOffset;

    private int iMaximum;
    private int iMinimum;
    private int iUpperBound;
    private int iLowerBound;

    /**
     * Scratch points reused for every segment's endpoints.
     */
    private PointF pa;
    private PointF pb;

    public ContourMap() {

        upperBound = 400;
        lowerBound = -100;

        pa = new PointF();
        pb = new PointF();

        linePaint.setColor(Color.WHITE);
    }

    @Override
    public void setData(int[] data, int width, int height) {
        super.setData(data, width, height);
        rescale();
    }

    void rescale() {

        float maximum = -Float.MAX_VALUE;
        float minimum = Float.MAX_VALUE;

        for(int x = 0; x < nx; x++) {
            for(int y = 0; y < ny; y++) {
                if(data[x][y] > maximum)
                    maximum = data[x][y];
                if(data[x][y] < minimum)
                    minimum = data[x][y];
            }
        }

        iMinimum = (int)(minimum / resolution);
        iMaximum = (int)(maximum / resolution);

        // With resolution 5 and a minimum of 20, iMinimum is 4, iLowerBound is -20 - 4 = -24 and
        // iUpperBound is 80 - 4 = 76. Levels -20 through 79 (values -100 to 395) are therefore
        // drawn.
        iLowerBound = ((int)(lowerBound / resolution)) - iMinimum;
        iUpperBound = ((int)(upperBound / resolution)) - iMinimum;
    }

    public void draw(Canvas canvas) {

        // Cells are square and span the full width, and the leftover height is split evenly above
        // and below the grid.
        cellSize = (float)canvas.getWidth() / nx;
        yOffset  = (canvas.getHeight() - cellSize * ny) * 0.5f;

        for(int i = 0; i < nx - 1; ++i) {
            for (int j = 0; j < ny - 1; ++j) {
                // The six calls pair the cell's top, left, right and bottom edges in all six
                // combinations.
                connect(canvas, i, j, i + 1, j, i,     j + 1, i + 1, j + 1);
                connect(canvas, i, j, i + 1, j, i,     j,     i,     j + 1);
                connect(canvas, i, j, i + 1, j, i + 1, j,     i + 1, j + 1);
                connect(canvas, i, j, i,     j + 1, i + 1, j,     i + 1, j + 1);
                connect(canvas, i, j, i,     j + 1, i,     j + 1, i + 1, j + 1);
                connect(canvas, i + 1, j, i + 1, j + 1, i,     j + 1, i + 1, j + 1);
            }
        }
    }

    private void connect(Canvas canvas, int tlx, int tly, int trx, int try_, int blx, int bly, int brx, int bry) {

        float a = data[tlx][tly];
        float b = data[trx][try_];
        float c = data[blx][bly];
        float d = data[brx][bry];

        float mn = Math.min(Math.min(a, b), Math.min(c, d));
        float mx = Math.max(Math.max(a, b), Math.max(c, d));

        int imn = (int)Math.floor(mn / resolution);
        int imx = (int)Math.floor(mx / resolution);

        // If all four values floor to the same level, such as 21 to 24 with resolution 5, no
        // contour crosses and nothing is drawn.
        if(imn < imx) {

            for (int i = imn; i <= imx; ++i) {

                float v = i * resolution;

                if (between(a, b, v) && between(c, d, v)) {

                    if (i - iMinimum < iUpperBound && i - iMinimum >= iLowerBound) {
                        interpolate(a, b, tlx, tly, trx, try_, v, pa);
                        interpolate(c, d, blx, bly, brx, bry, v, pb);
                        canvas.drawLine(pa.x, pa.y, pb.x, pb.y, linePaint);
                    }
                }
            }
        }
    }

    private void interpolate(float a, float b, int tlx, int tly, int trx, int try_, float v, PointF dst) {
        // t is the fraction along the edge where v lies. For example, a = 10, b = 30 and v = 20
        // give 0.5, the midpoint between the two cell centres.
        float t = (v - a) / (b - a);
        float q = 1.0f - t;
        dst.x = (tlx + 0.5f) * q * cellSize + (trx + 0.5f) * t * cellSize;
        dst.y = (tly + 0.5f) * q * cellSize + (try_ + 0.5f) * t * cellSize + yOffset;
    }

    void selectIsotherm(float temperature) {
        lowerBound = temperature;
        upperBound = temperature + resolution;
        iLowerBound = ((int)(lowerBound / resolution)) - iMinimum;
        // Only level (int)(temperature / resolution) passes the range check in connect.
        iUpperBound = iLowerBound + 1;
    }

    void restoreDefaultBounds() {
        // Only the float bounds are reset here. The level indices that draw uses keep the isotherm
        // until rescale runs.
        lowerBound = -100;
        upperBound = 400;
    }
}
