package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The editing rules behind the editor's mouse controls, on the editor's own default curve.
 */
public class SplineTest {
    private final GLBezier curve = new GLBezier();

    private float[] point(float t) {
        float[] p = new float[2];
        curve.getPoint(t, p, 0);
        return p;
    }

    @Test
    public void pickingUsesASquaredRadiusAndNumbersHandlesPerSegment() {
        assertEquals(1, curve.nearestAnchor(113, 113, 25f));
        assertEquals(-1, curve.nearestAnchor(114, 114, 25f));
        assertEquals(-1, curve.nearestAnchor(110, 110, 0f));
        // Handles: 1 is anchor 0's outgoing one at (10,70), 2 anchor 1's incoming one at (50,110).
        assertEquals(1, curve.nearestTangent(10, 70, 25f));
        assertEquals(2, curve.nearestTangent(50, 110, 25f));
        assertEquals(4, curve.nearestTangent(210, 70, 25f));
        assertEquals(-1, curve.nearestTangent(100, 300, 25f));
    }

    @Test
    public void movingAnAnchorCarriesItsHandles() {
        curve.setAnchor(1, 110, 200);
        float[] p = curve.getControlPoints();
        assertArrayEquals(new float[] {50, 200, 110, 200, 170, 200}, new float[] {p[4], p[5], p[6], p[7], p[8], p[9]}, 0f);
        curve.setAnchor(2, 220, 0);
        assertArrayEquals(new float[] {220, 60, 220, 0}, new float[] {p[10], p[11], p[12], p[13]}, 0f);
    }

    @Test
    public void aHandleOfASmoothInteriorAnchorTurnsItsMirrorOnly() {
        // Handle 3, anchor 1's outgoing one: the incoming handle keeps its length 60, opposite.
        curve.setTangent(3, 110 + 30, 110 + 40, false);
        float[] p = curve.getControlPoints();
        assertArrayEquals(new float[] {110 - 36, 110 - 48, 140, 150}, new float[] {p[4], p[5], p[8], p[9]}, 1e-4f);
        // With lockDis the mirror takes the new length too.
        curve.setTangent(2, 110 - 30, 110, true);
        assertArrayEquals(new float[] {80, 110, 140, 110}, new float[] {p[4], p[5], p[8], p[9]}, 1e-4f);
        // An end anchor has no mirror.
        curve.setTangent(1, 0, 100, false);
        assertArrayEquals(new float[] {0, 100, 80, 110}, new float[] {p[2], p[3], p[4], p[5]}, 0f);
    }

    @Test
    public void insertingSplitsASegmentWithoutChangingTheShape() {
        float[][] before = new float[9][];
        for (int i = 0; i < 9; i++) {
            before[i] = point(i / 4f);
        }
        curve.insertAnchor(0.5f);
        assertEquals(3, curve.getSize());
        assertArrayEquals(before[2], new float[] {curve.getControlPoints()[6], curve.getControlPoints()[7]}, 1e-4f);
        // The old segment 0 is now segments 0 and 1; segment 1 is now segment 2.
        float[] t = {0, 0.5f, 1, 1.5f, 2, 2.25f, 2.5f, 2.75f, 3};
        for (int i = 0; i < 9; i++) {
            assertArrayEquals(before[i], point(t[i]), 1e-3f);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertingAtAnAnchorIsRejected() {
        curve.insertAnchor(1f);
    }

    @Test
    public void projectionFindsTheNearestParameterUpToTheEndAnchor() {
        float[] p = point(0.75f);
        assertEquals(0.75f, curve.getProjection(p[0], p[1]), 1f / 256);
        assertEquals(2f, curve.getProjection(300, -50), 0f);
        assertEquals(0f, curve.getProjection(-50, -50), 0f);
    }

    private static final float[] DATA = {10, 10, 10, 70, 50, 110, 110, 110, 170, 110, 210, 70, 210, 10};

    private boolean[] flags(Spline s) {
        boolean[] f = new boolean[s.getSize() + 1];
        for (int i = 0; i < f.length; i++) {
            f[i] = s.getSmooth(i);
        }
        return f;
    }

    @Test
    public void anInteriorAnchorIsSmoothWhenItsHandlesAreOpposite() {
        Spline plain = new Spline(DATA, 0, 14);
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, flags(plain)));
        plain.setTangent(3, 150, 150, false);
        // The incoming handle turns opposite the new one and keeps its length 60.
        float d = 60 / (float) Math.sqrt(2);
        assertArrayEquals(new float[] {110 - d, 110 - d}, Arrays.copyOfRange(plain.getControlPoints(), 4, 6), 1e-4f);
        // A cusp: both handles of anchor 1 lie on its left.
        float[] cusp = DATA.clone();
        cusp[8] = 50;
        assertTrue(Arrays.equals(new boolean[] {true, false, true}, flags(new Spline(cusp, 0, 14))));
    }

    @Test
    public void repeatedInsertsGrowTheArraysAndKeepEveryFlag() {
        float[] before = point(1.5f);
        curve.setSmooth(1, false);
        curve.insertAnchor(1.5f);
        curve.insertAnchor(0.5f);
        assertEquals(4, curve.getSize());
        assertTrue(Arrays.equals(new boolean[] {true, true, false, true, true}, flags(curve)));
        assertArrayEquals(before, point(3f), 1e-3f);
        // The end anchor is still smooth, so a new segment mirrors its incoming handle.
        curve.insertAnchor(3.5f);
        curve.addAnchor(300, 50);
        float[] p = curve.getControlPoints();
        assertEquals(6, curve.getSize());
        assertArrayEquals(new float[] {2 * p[30] - p[28], 2 * p[31] - p[29]}, new float[] {p[32], p[33]}, 1e-4f);
    }

    @Test
    public void aNewSegmentStartsAtTheEndAnchor() {
        // Smooth end: the incoming handle (210,70) is mirrored through (210,10).
        curve.addAnchor(300, 50, 260, 50);
        assertArrayEquals(new float[] {210, -50, 260, 50, 300, 50}, Arrays.copyOfRange(curve.getControlPoints(), 14, 20), 0f);
        // A corner end: the new outgoing handle lies on the end anchor itself.
        curve.setSmooth(3, false);
        curve.addAnchor(400, 0);
        assertArrayEquals(new float[] {300, 50, 400, 0, 400, 0}, Arrays.copyOfRange(curve.getControlPoints(), 20, 26), 0f);
    }

    @Test
    public void deletingAnAnchorJoinsItsNeighbours() {
        curve.deleteAnchor(1);
        assertEquals(1, curve.getSize());
        assertArrayEquals(new float[] {10, 10, 10, 70, 50, 110, 210, 10}, Arrays.copyOf(curve.getControlPoints(), 8), 0f);
        assertEquals(1, curve.nearestAnchor(210, 10, 1f));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void theEndAnchorCannotBeDeleted() {
        curve.deleteAnchor(2);
    }
}
