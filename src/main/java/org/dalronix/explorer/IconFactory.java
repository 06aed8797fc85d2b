/*
 * Builds android.graphics.Path outlines for icon shapes. Each shape fits a box whose top-left
 * corner is the origin. Each method creates a fresh closed path from its size arguments and
 * returns it, with no shared state.
 */
package org.dalronix.explorer;

import android.graphics.Path;

public class IconFactory {
    /**
     * Fits a size-by-size box centred at (size/2, size/2), with points alternating between radius
     * size/2 and size/4, the inner ones half a step later. With arms = 5 the step is 72°, so outer
     * points fall at 0°, 72° and so on, and inner ones at 36°, 108° and so on.
     */
    public static Path getStar(float size, int arms) {
        float outerRadius = size * 0.5f;
        float innerRadius = outerRadius * 0.5f;
        float angle = (float) Math.toRadians(360.0 / arms);
        float innerAngle = 0.5f * angle;
        Path starPath = new Path();
        starPath.setFillType(Path.FillType.EVEN_ODD);
        // Starts at the outer point for theta = 0, the same vertex the loop adds first.
        starPath.moveTo(size, outerRadius);
        for (double theta = 0.0; theta < (float) (2 * Math.PI); theta += angle) {
            starPath.lineTo(
                    (float) (outerRadius + outerRadius * Math.cos(theta)),
                    (float) (outerRadius + outerRadius * Math.sin(theta))
            );
            starPath.lineTo(
                    (float) (outerRadius + innerRadius * Math.cos(theta + innerAngle)),
                    (float) (outerRadius + innerRadius * Math.sin(theta + innerAngle))
            );
        }
        starPath.close();
        return starPath;
    }

    /**
     * Four cubic curves run from the dip at (width/2, height/5) down the left lobe to the tip at
     * (width/2, height), then back up the right lobe. The right-side control points mirror the
     * left ones about x = width/2.
     */
    public static Path getHeart(float width, float height) {
        Path heartPath = new Path();
        heartPath.moveTo(width / 2, height / 5);
        heartPath.cubicTo(width * 5 / 14, 0, 0, height / 15, width / 28, height * 2 / 5);
        heartPath.cubicTo(width / 14, height * 2 / 3, 3 * width / 7, height * 5 / 6, width / 2, height);
        heartPath.cubicTo(4 * width / 7, height * 5 / 6, 13 * width / 14, height * 2 / 3, 27 * width / 28, height * 2 / 5);
        heartPath.cubicTo(width, height / 15, 9 * width / 14, 0, width / 2, height / 5);
        heartPath.close();
        return heartPath;
    }

    public static Path getTriangleUp(float width, float height) {
        Path trianglePath = new Path();
        trianglePath.moveTo(width / 2, 0);
        trianglePath.lineTo(width, height);
        trianglePath.lineTo(0, height);
        trianglePath.close();
        return trianglePath;
    }

    public static Path getTriangleDown(float width, float height) {
        Path trianglePath = new Path();
        trianglePath.moveTo(width / 2, height);
        trianglePath.lineTo(width, 0);
        trianglePath.lineTo(0, 0);
        trianglePath.close();
        return trianglePath;
    }

    /**
     * Vertices sit at the midpoints of the box's four edges, going bottom, right, top, left.
     */
    public static Path getRhombus(float width, float height) {
        Path rhombusPath = new Path();
        rhombusPath.moveTo(width / 2, height);
        rhombusPath.lineTo(width, height / 2);
        rhombusPath.lineTo(width / 2, 0);
        rhombusPath.lineTo(0, height / 2);
        rhombusPath.close();
        return rhombusPath;
    }
}
