/*
 * Holds a line segment as two points, with equality and hashing that ignore the order of the
 * endpoints.
 */
package org.dalronix.explorer.math;

import android.graphics.PointF;

import java.util.Objects;

public class LineF {

    public PointF p1, p2;

    public LineF(float x1, float y1, float x2, float y2) {
        p1 = new PointF(x1, y1);
        p2 = new PointF(x2, y2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LineF) {
            LineF other = (LineF) obj;
            // Segments match in either direction: (0,0)-(1,1) equals (1,1)-(0,0).
            return other.p1.equals(p1) && other.p2.equals(p2) || other.p1.equals(p2) && other.p2.equals(p1);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Symmetric in the endpoints, as equals is.
        return Objects.hashCode(p1) + Objects.hashCode(p2);
    }

}
