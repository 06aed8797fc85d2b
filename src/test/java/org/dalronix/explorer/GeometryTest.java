package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dalronix.explorer.math.LineF;
import org.dalronix.explorer.math.Vector2f;
import org.dalronix.explorer.math.Vector3f;
import org.junit.Test;

import java.util.HashSet;

/**
 * The geometry that geotag drawing and ruler labels rest on.
 */
public class GeometryTest {

    private static final float EPS = 1e-5f;

    private static void assertVector(float x, float y, float z, Vector3f v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void crossIsRightHanded() {
        assertVector(0, 0, 1, new Vector3f(1, 0, 0).cross(new Vector3f(0, 1, 0)));
        assertVector(1, 0, 0, new Vector3f(0, 1, 0).cross(new Vector3f(0, 0, 1)));
    }

    @Test
    public void rotateTurnsAboutTheAxis() {
        // X about -Y by a quarter turn gives Z; Y about Z gives -X.
        assertVector(0, 0, 1, new Vector3f(1, 0, 0).rotate(new Vector3f(0, -1, 0), (float) (Math.PI / 2)));
        assertVector(-1, 0, 0, new Vector3f(0, 1, 0).rotate(Vector3f.UNIT_Z, (float) (Math.PI / 2)));
        // Rotating by the angle to Z about heading x Z, as ThermalImageView does, carries the
        // heading onto Z.
        Vector3f heading = new Vector3f(0.3f, -0.5f, 0.8f).normalize();
        float angle = (float) Math.acos(heading.dot(Vector3f.UNIT_Z));
        assertVector(0, 0, 1, heading.rotate(heading.cross(Vector3f.UNIT_Z).normalize(), angle));
        assertEquals(1, new Vector3f(3, 4, 12).normalize().dot(new Vector3f(3, 4, 12).normalize()), EPS);
    }

    @Test
    public void directionFollowsAzimuthAndPitch() {
        // Frame: x down, y west, z north. Roll leaves the direction alone.
        assertVector(0, 0, 1, Geotag.getDirection(0.7f, 0, 0));
        assertVector(0, -1, 0, Geotag.getDirection(0, 0, (float) (Math.PI / 2)));
        assertVector(0, 0, -1, Geotag.getDirection(0, 0, (float) Math.PI));
        // A negative pitch looks up.
        assertVector(-1, 0, 0, Geotag.getDirection(0, (float) (-Math.PI / 2), 0));
        Vector3f tag = new Geotag(0, 0, 0, 1.1f, -0.2f, 0.4f).getDirectionVertical();
        assertEquals(1, tag.dot(tag), EPS);
    }

    @Test
    public void tagRightOfAndAboveTheHeadingProjectsRightAndUp() {
        // Looking east, a tag a little further clockwise and a little up, projected as
        // ThermalImageView does: screen x grows with -y/z, screen y with x/z.
        Vector3f heading = Geotag.getDirection(0, 0, (float) (Math.PI / 2));
        Vector3f tag = Geotag.getDirection(0, -0.1f, (float) (Math.PI / 2) + 0.1f);
        float angle = (float) Math.acos(heading.dot(Vector3f.UNIT_Z));
        Vector3f trans = tag.rotate(heading.cross(Vector3f.UNIT_Z).normalize(), angle);
        assertTrue(trans.z > 0);
        assertTrue(-trans.y / trans.z > 0);
        assertTrue(trans.x / trans.z < 0);
    }

    @Test
    public void rulerNormalIsAUnitVectorLeftOfTheRuler() {
        // As Thermoruler builds it: (0,0) to (10,0) gives (0,1).
        Vector2f n = new Vector2f(-(0 - 0), 10 - 0).normalize();
        assertEquals(0, n.x, EPS);
        assertEquals(1, n.y, EPS);
    }

    @Test
    public void aSegmentIsOneKeyWhicheverEndComesFirst() {
        // The blob detector's segments are undirected.
        HashSet<LineF> lines = new HashSet<>();
        lines.add(new LineF(1, 2, 3, 4));
        lines.add(new LineF(3, 4, 1, 2));
        assertEquals(1, lines.size());
    }
}
