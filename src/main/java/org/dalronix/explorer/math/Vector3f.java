package org.dalronix.explorer.math;

/**
 * A 3D vector with public components. The operations return new vectors and leave this one as it
 * is.
 */
public class Vector3f {

    public static final Vector3f UNIT_Z = new Vector3f(0, 0, 1);

    public float x, y, z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float dot(Vector3f v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * Right-handed: X cross Y gives Z.
     */
    public Vector3f cross(Vector3f v) {
        return new Vector3f(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /**
     * A zero vector has no direction and is returned unchanged, as a copy, so that a rotation
     * about it leaves vectors where they are instead of making them NaN.
     */
    public Vector3f normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0)
            return new Vector3f(x, y, z);
        return new Vector3f(x / length, y / length, z / length);
    }

    /**
     * Rotates this vector about the unit axis by angle radians, counterclockwise when the axis
     * points at the viewer (Rodrigues' formula). For example, X rotated about -Y by π/2 gives Z.
     */
    public Vector3f rotate(Vector3f axis, float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        Vector3f kv = axis.cross(this);
        float k = axis.dot(this) * (1 - cos);
        return new Vector3f(x * cos + kv.x * sin + axis.x * k,
                y * cos + kv.y * sin + axis.y * k,
                z * cos + kv.z * sin + axis.z * k);
    }

}
