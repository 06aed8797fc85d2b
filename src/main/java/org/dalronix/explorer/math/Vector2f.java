package org.dalronix.explorer.math;

/**
 * A 2D vector with public components.
 */
public class Vector2f {

    public float x, y;

    public Vector2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new vector of length 1 in the same direction. A zero vector is returned unchanged,
     * as a copy.
     */
    public Vector2f normalize() {
        float length = (float) Math.hypot(x, y);
        if (length == 0)
            return new Vector2f(x, y);
        return new Vector2f(x / length, y / length);
    }

}
