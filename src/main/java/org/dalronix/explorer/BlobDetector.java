/*
 * Finds closed contour regions in the grid held in data and draws each as a filled outline
 * labelled with the mean value of the cells inside it. setData fixes the range of contour levels,
 * stepped by resolution, and allocates one segment list per level; draw then derives cellSize and
 * yOffset from the canvas, which interpolate and getAverageTemperature read, so setData must come
 * before draw and those fields must be set before createIsolines runs. For each level, cell-edge
 * crossings become segments whose endpoints are deduplicated, chained by nearest neighbour, cut at
 * long jumps and kept as polygons when they close. Nested polygons are then thinned to the
 * innermost or outermost ones.
 */
package org.dalronix.explorer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;

import org.dalronix.explorer.math.LineF;
import org.dalronix.explorer.math.Polygon;

public class BlobDetector extends OverlayGraph {

    private int iMinimum, iMaximum; // minimum and maximum buckets, for the given dataset
    /**
     * One list of segments per contour level, index 0 holding level iMinimum times resolution; the
     * lists are refilled on every draw.
     */
    private ArrayList<LineF>[] isolines;
    private float lowerBound = 0, upperBound = 50;
    private boolean autofit = true;
    /**
     * Scratch points reused by connect for each segment's two ends; LineF receives their
     * coordinates, not the objects.
     */
    private PointF pa = new PointF(), pb = new PointF();
    /**
     * Top margin that centres the grid vertically; set with cellSize at the start of draw.
     */
    private float yOffset;
    private float cellSize;
    private boolean innerMost; // large blobs will contain smaller ones, take the more "inner" ones only

    public BlobDetector() {
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setAlpha(200);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
    }

    public boolean getAutofit() {
        return autofit;
    }

    public void setAutofit(boolean autofit) {
        this.autofit = autofit;
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public float getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isInnerMost() {
        return innerMost;
    }

    public void setInnerMost(boolean innerMost) {
        this.innerMost = innerMost;
    }

    @Override
    public void setData(int[] rgb, int w, int h) {// assign the dataset
        super.setData(rgb, w, h);
        // Bounds and autofit are read only here, so changing them takes effect on the next
        // setData. With autofit the levels span the data's own extremes: values 18.2 to 31.7 at
        // resolution 0.5 give buckets 36 to 63.
        if (autofit) {
            float maximumVal = -Float.MAX_VALUE;
            float minimumVal = Float.MAX_VALUE;
            for (int x = 0; x < this.nx; x++)
                for (int y = 0; y < this.ny; y++) {
                    float v = this.data[x][y];
                    if (v > maximumVal)
                        maximumVal = v;
                    if (v < minimumVal)
                        minimumVal = v;
                }
            this.iMinimum = (int) (minimumVal / this.resolution);
            this.iMaximum = (int) (maximumVal / this.resolution);
        } else {
            this.iMinimum = (int) (lowerBound / this.resolution);
            this.iMaximum = (int) (upperBound / this.resolution);
        }
        // One list per bucket, both ends included: buckets 36 to 63 give 28 lists, and the default
        // bounds 0 and 50 at resolution 1 give 51.
        this.isolines = new ArrayList[iMaximum - iMinimum + 1];
        for (int i = 0; i < this.isolines.length; i++)
            this.isolines[i] = new ArrayList<>();
    }

    public void draw(Canvas canvas) {
        if (this.isolines == null)
            return;

        // The grid fills the canvas width and is centred vertically: an 800x1000 canvas with 32x24
        // cells gives 25 px cells, a 600 px tall grid and a 200 px top offset.
        cellSize = (float) canvas.getWidth() / this.nx;
        yOffset = (canvas.getHeight() - cellSize * this.ny) * 0.5f;

        // Must run after cellSize and yOffset are set, because interpolate places every point with
        // them.
        createIsolines();
        ArrayList<Polygon> polygons = new ArrayList<>(); // a blob to be drawn on the canvas
        for (int i = 0; i < isolines.length; i++) {
            // Levels with fewer than three segments are skipped as too small to enclose a region.
            if (isolines[i].size() < 3)
                continue;
            ArrayList<PointF> isolineSorted = sortIsolinePoints(getIsolinePoints(isolines[i]));
            // 2500 is a squared length, so neighbouring points more than 50 px apart start a new
            // piece.
            ArrayList<PointF>[] splits = splitIsolinePoints(isolineSorted, 2500f); // split where consecutive points are far apart
            for (ArrayList<PointF> points : splits) {
                // A piece of three or more points counts as closed when the gap from its last point
                // back to its first is at most twice its longest step: a 10 px longest step allows
                // a 20 px closing gap (squared lengths, hence *4).
                float maxStepLengthSq = 0;
                // Each piece holds at least one point because split indices strictly increase, so
                // get(0) is valid.
                PointF previous, current = points.get(0);
                for (int ic = 1; ic < points.size(); ic++) {
                    current = points.get(ic);
                    previous = points.get(ic - 1);
                    float distx = current.x - previous.x;
                    float disty = current.y - previous.y;
                    float dist = distx * distx + disty * disty;
                    if (dist > maxStepLengthSq)
                        maxStepLengthSq = dist;
                }
                float distx = points.get(0).x - current.x;
                float disty = points.get(0).y - current.y;
                if (points.size() > 2 && distx * distx + disty * disty <= maxStepLengthSq * 4)
                    polygons.add(new Polygon(points));
            }
        }

        // identify and discard overlapping polygons (i.e. blobs)
        if (innerMost) {
            // mark polygons that contain another polygon
            for (Polygon outer : polygons) {
                // Only the other polygon's first vertex is tested, so containing that one vertex
                // is enough to count as containing the polygon.
                boolean isInner = false;
                for (Polygon inner : polygons)
                    if (inner != outer && outer.contains(inner.getPoint(0))) {
                        isInner = true;
                        break;
                    }
                if (isInner)
                    outer.setSelected(true);
            }
        } else {
            // mark polygons lying inside another polygon
            for (Polygon inner : polygons) {
                // Likewise only this polygon's first vertex is tested against each other polygon.
                PointF point = inner.getPoint(0);
                for (Polygon outer : polygons)
                    if (outer != inner && outer.contains(point)) {
                        inner.setSelected(true);
                        break;
                    }
            }
        }
        // remove all previously identified overlapping polygons
        for (Iterator<Polygon> iter = polygons.iterator(); iter.hasNext(); )
            if (iter.next().isSelected())
                iter.remove();

        // draw
        Path path = null;
        // One Path is reused, reset between polygons, and each outline is closed back to its first
        // vertex before it is filled.
        for (Polygon polygon : polygons) {
            if (path == null)
                path = new Path();
            else
                path.reset();
            PointF point = polygon.getPoint(0);
            path.moveTo(point.x, point.y);
            for (int i = 1; i < polygon.size(); i++) {
                point = polygon.getPoint(i);
                path.lineTo(point.x, point.y);
            }
            path.close();
            canvas.drawPath(path, linePaint);

            // With a null canvas nothing is drawn and only the mean is computed.
            float temperature = getAverageTemperature(null, polygon);

            // NaN means no cell centre fell inside the polygon, so blobs lying between cell
            // centres get no label.
            if (!Float.isNaN(temperature)) {
                PointF center = polygon.getCenter();
                String txt = "⟨" + MainActivity.formatTemperatureTwoDecimal(temperature) + "⟩";
                canvas.drawText(txt, center.x - textPaint.measureText(txt) * 0.5f, center.y, textPaint);
            }
        }
    }

    /**
     * Averages the raw data values of cells whose centres, mapped with the same cellSize and
     * yOffset as the contour points, fall inside the polygon, and returns NaN when none do. A
     * non-null canvas also marks each counted centre.
     */
    private float getAverageTemperature(Canvas canvas, Polygon polygon) {
        float sum = 0;
        int npoints = 0;
        float x, y;
        for (int ix = 0; ix < this.nx; ix++) {
            x = (ix + 0.5f) * cellSize;
            for (int iy = 0; iy < this.ny; iy++) {
                y = yOffset + (iy + 0.5f) * cellSize;
                if (polygon.contains(x, y)) {
                    npoints++;
                    sum += this.data[ix][iy];
                    if (canvas != null)
                        canvas.drawOval(x - 1, y - 1, x + 1, y - 1, solidPaint);
                }
            }
        }
        return npoints == 0 ? Float.NaN : sum / npoints;
    }

    /**
     * Cuts the ordered points wherever a point lies farther than the square root of maxLengthSq
     * from its predecessor, keeping order: gaps at indices 4 and 9 in 12 points give pieces 0-3,
     * 4-8 and 9-11. With no gap the input list itself is returned as the only piece.
     */
    private ArrayList<PointF>[] splitIsolinePoints(ArrayList<PointF> isolinePoints, float maxLengthSq) {
        ArrayList<Integer> gaps = new ArrayList<>();
        for (int i = 1; i < isolinePoints.size(); i++) {
            PointF point = isolinePoints.get(i);
            PointF prev = isolinePoints.get(i - 1);
            float distx = point.x - prev.x;
            float disty = point.y - prev.y;
            float distSq = distx * distx + disty * disty;
            if (distSq > maxLengthSq)
                gaps.add(i);
        }
        if (gaps.isEmpty())
            return new ArrayList[]{isolinePoints};
        ArrayList<PointF>[] segments = new ArrayList[gaps.size() + 1];
        for (int si = 0; si < segments.length; si++)
            segments[si] = new ArrayList<>();

        int seg = 0, prevIndex = 0;
        for (int index : gaps) {
            for (int i = prevIndex; i < index; i++)
                segments[seg].add(isolinePoints.get(i));
            seg++;
            prevIndex = index;
        }
        for (int i = prevIndex; i < isolinePoints.size(); i++)
            segments[seg].add(isolinePoints.get(i));

        return segments;
    }

    /**
     * Orders points greedily, starting from the first and repeatedly appending the nearest
     * remaining one. The input list is emptied as points move across and must hold at least one
     * point, since its first is removed unconditionally; the cost grows with the square of the
     * point count.
     */
    private ArrayList<PointF> sortIsolinePoints(ArrayList<PointF> isolinePoints) {
        ArrayList<PointF> sorted = new ArrayList<>();
        sorted.add(isolinePoints.remove(0));
        do {
            PointF pp = sorted.get(sorted.size() - 1); // the previous point
            PointF cp = null; // the closest point
            float cpdist = Float.MAX_VALUE; // the distance of the closest point
            for (PointF pi : isolinePoints) {
                float distx = pi.x - pp.x;
                float disty = pi.y - pp.y;
                float dist = distx * distx + disty * disty;
                if (dist < cpdist) {
                    cpdist = dist;
                    cp = pi;
                }
            }
            if (cp != null) {
                sorted.add(cp);
                isolinePoints.remove(cp);
            }
        } while (!isolinePoints.isEmpty());
        return sorted;
    }

    /**
     * Collects the distinct endpoints of one level's segments; an endpoint within 0.1 px (squared
     * distance below 0.01) of one already kept counts as the same point, since a crossing on an
     * edge shared by several segments or cells is computed more than once. The kept PointF objects
     * are the segments' own endpoints.
     */
    private ArrayList<PointF> getIsolinePoints(ArrayList<LineF> lines) {
        ArrayList<PointF> points = new ArrayList<>();
        for (LineF line : lines) {
            if (points.isEmpty()) {
                points.add(line.p1);
                points.add(line.p2);
            } else {
                boolean p1exists = false, p2exists = false;
                for (PointF point : points) {
                    float distx = point.x - line.p1.x;
                    float disty = point.y - line.p1.y;
                    float distSq = distx * distx + disty * disty;
                    if (distSq < 0.01f) {
                        p1exists = true;
                        break;
                    }
                }
                if (!p1exists)
                    points.add(line.p1);

                for (PointF point : points) {
                    float distx = point.x - line.p2.x;
                    float disty = point.y - line.p2.y;
                    float distSq = distx * distx + disty * disty;
                    if (distSq < 0.01f) {
                        p2exists = true;
                        break;
                    }
                }
                if (!p2exists)
                    points.add(line.p2);
            }
        }
        return points;
    }

    /**
     * Lists are cleared first so each draw starts fresh. Each cell spans the samples (i,j),
     * (i+1,j), (i,j+1) and (i+1,j+1), and the six calls pair up every two of its four edges: top,
     * left, right and bottom.
     */
    private void createIsolines() {
        for (ArrayList<LineF> isoline : this.isolines)
            isoline.clear();
        for (int i = 0; i < this.nx - 1; i++)
            for (int j = 0; j < this.ny - 1; j++) {
                connect(i, j, i + 1, j, i, j + 1, i + 1, j + 1);
                connect(i, j, i + 1, j, i, j, i, j + 1);
                connect(i, j, i + 1, j, i + 1, j, i + 1, j + 1);
                connect(i, j, i, j + 1, i + 1, j, i + 1, j + 1);
                connect(i, j, i, j + 1, i, j + 1, i + 1, j + 1);
                connect(i + 1, j, i + 1, j + 1, i, j + 1, i + 1, j + 1);
            }
    }

    /**
     * Adds a segment for each contour level that between accepts on both edge p1-p2 and edge
     * p3-p4. Levels are multiples of resolution from the floor bucket of the smallest corner to
     * that of the largest, and none are tried when all four corners share a bucket; at resolution
     * 1, corners 20.3 to 22.7 try 20, 21 and 22. Levels outside the buckets set by setData are
     * dropped.
     */
    private void connect(int i1, int j1, int i2, int j2, int i3, int j3, int i4, int j4) {
        float m;
        float m1 = this.data[i1][j1];
        float m2 = this.data[i2][j2];
        float m3 = this.data[i3][j3];
        float m4 = this.data[i4][j4];
        float m_min = Math.min(Math.min(m1, m2), Math.min(m3, m4));
        float m_max = Math.max(Math.max(m1, m2), Math.max(m3, m4));
        int iMin = (int) Math.floor(m_min / this.resolution);
        int iMax = (int) Math.floor(m_max / this.resolution);
        if (iMin < iMax)
            for (int i = iMin; i <= iMax; i++) {
                m = i * this.resolution;
                if (between(m1, m2, m) && between(m3, m4, m)) {
                    int ic = i - this.iMinimum;
                    if (ic >= this.isolines.length || ic < 0)
                        continue;
                    interpolate(m1, m2, i1, j1, i2, j2, m, pa);
                    interpolate(m3, m4, i3, j3, i4, j4, m, pb);
                    this.isolines[ic].add(new LineF(pa.x, pa.y, pb.x, pb.y));
                }
            }
    }

    /**
     * Places the crossing on the line between two cell centres, linear in value: f1 20, f2 24 and
     * m 21 give factor 0.25, so with i1 3, i2 4 and 10 px cells x comes to 37.5.
     */
    private void interpolate(float f1, float f2, int i1, int j1, int i2, int j2, float m, PointF point) {
        float factor = (m - f1) / (f2 - f1);
        float _factor = 1 - factor;
        // the +0.5 offset places the point relative to the cell centres
        point.x = ((i1 + 0.5f) * _factor + (i2 + 0.5f) * factor) * cellSize;
        point.y = yOffset + ((j1 + 0.5f) * _factor + (j2 + 0.5f) * factor) * cellSize;
    }

}
