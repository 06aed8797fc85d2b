/*
 * Holds a polygon as an ordered vertex list with a selection flag, and answers point-in-polygon
 * tests and a vertex-average centre.
 */
package org.dalronix.explorer.math;

import android.graphics.PointF;

import java.util.ArrayList;

public class Polygon {

	private ArrayList<PointF> points;
	private boolean selected;

	public Polygon(ArrayList<PointF> points) {
		// The caller's list is stored as given, so later changes to that list change this polygon.
		this.points = points;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public PointF getPoint(int i) {
		return points.get(i);
	}

	public int size() {
		return points.size();
	}

	@SuppressWarnings("unused")
	public boolean contains(PointF point) {
		return contains(point.x, point.y);
	}

	/**
	 * Point-in-polygon test by ray casting: toggles on every edge crossed by a horizontal ray from the point.
	 */
	public boolean contains(float x, float y) {
		int i, j;
		boolean c = false;
		int nvert = points.size();
		for (i = 0, j = nvert - 1; i < nvert; j = i++) {
			// The first test requires the edge to straddle y, which also keeps its y difference
			// non-zero for the division. For the square (0,0),(2,0),(2,2),(0,2) and the point
			// (1,1), only the edge at x=2 lies to its right, so c toggles once to true.
			if (((points.get(i).y > y) != (points.get(j).y > y)) && (x < (points.get(j).x - points.get(i).x) * (y - points.get(i).y) / (points.get(j).y - points.get(i).y) + points.get(i).x)) {
				c = !c;
			}
		}
		return c;
	}

	public PointF getCenter() {
		float x = 0;
		float y = 0;
		for (PointF p : points) {
			x += p.x;
			y += p.y;
		}
		// This averages the vertices rather than the enclosed area; an empty list divides 0 by 0
		// and gives NaN coordinates.
		return new PointF(x / points.size(), y / points.size());
	}

}
