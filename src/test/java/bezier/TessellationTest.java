/*
 * Checks two curve samplers against a cubic Bezier evaluated here from DATA. The test expects
 * `GLBezier` to cover both segments of DATA with parameters from 0 to 2. It expects `BezierBuffer`
 * to cover the single segment it is given. Each generate or place call must return how many
 * vertices it wrote and leave the buffer's position at 0. Every sample is then compared, by cross
 * products, lengths and angles, with the local point and derivative: the point itself, the
 * tangent, the strip vertices, the normals, the shadow rays and the penumbra rays.
 */
package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;

import org.junit.Test;

/**
 * The float buffers the shaders draw, checked against the cubic Bezier formula evaluated here.
 */
public class TessellationTest {
    /**
     * Seven x,y control points making two cubic segments that share (110,110); the first segment
     * starts at float offset 0 and the second at offset 6.
     */
    private static final float[] DATA = {10, 10, 10, 70, 50, 110, 110, 110, 170, 110, 210, 70, 210, 10};

    /** Point (k = 0) or derivative (k = 1) of the segment at ofs, at t. */
    private static float[] bezier(float[] c, int ofs, float t, int k) {
        float s = 1 - t;
        // Bernstein weights for k = 0 and their derivatives otherwise; at t = 0.5 with ofs 0 they
        // give 0.125, 0.375, 0.375, 0.125, so x = 1.25 + 3.75 + 18.75 + 13.75 = 37.5 and y = 82.5.
        float[] w = k == 0 ? new float[] {s * s * s, 3 * t * s * s, 3 * t * t * s, t * t * t}
                : new float[] {-3 * s * s, 3 * s * s - 6 * t * s, 6 * t * s - 3 * t * t, 3 * t * t};
        float[] p = new float[2];
        for (int j = 0; j < 4; j++) {
            p[0] += w[j] * c[ofs + 2 * j];
            p[1] += w[j] * c[ofs + 2 * j + 1];
        }
        return p;
    }

    /**
     * Absolute gets of the i-th x,y pair, so the buffer's position never moves.
     */
    private static float[] at(FloatBuffer fb, int i) {
        return new float[] {fb.get(2 * i), fb.get(2 * i + 1)};
    }

    private static float[] minus(float[] a, float[] b) {
        return new float[] {a[0] - b[0], a[1] - b[1]};
    }

    private static float cross(float[] a, float[] b) {
        // Positive when b turns counterclockwise from a in x-right, y-up axes.
        return a[0] * b[1] - a[1] * b[0];
    }

    private static float length(float[] a) {
        return (float) Math.hypot(a[0], a[1]);
    }

    /** v has length len and points along the left normal of tangent d. */
    private static void assertLeftNormal(float[] d, float[] v, float len) {
        assertEquals(len, length(v), 1e-3f);
        // A cross equal to len·|d| means sin = 1, so v is d turned a quarter turn
        // counterclockwise; the tolerance scales with |d|.
        assertEquals(len * length(d), cross(d, v), 1e-2f * length(d));
    }

    @Test
    public void splineBuffersHoldExactlyTheCountedSamplesOnTheCurve() {
        Spline curve = new GLBezier();
        int n = curve.countPoints();
        assertTrue(n > 3);
        // One float per parameter, two per point, four for two vertices per sample, six for three.
        FloatBuffer params = FloatBuffer.allocate(n), points = FloatBuffer.allocate(2 * n);
        FloatBuffer tangents = FloatBuffer.allocate(2 * n), vertices = FloatBuffer.allocate(4 * n);
        FloatBuffer normals = FloatBuffer.allocate(4 * n), shadow = FloatBuffer.allocate(4 * n);
        FloatBuffer penumbra = FloatBuffer.allocate(6 * n);
        assertEquals(n, curve.generateParameters(params));
        assertEquals(n, curve.generatePoints(points));
        assertEquals(n, curve.generateTangents(tangents));
        assertEquals(2 * n, curve.generateVertices(vertices, 6f));
        assertEquals(2 * n, curve.generateNormals(normals, 10f));
        assertEquals(2 * n, curve.generateShadow(shadow, 100, 200, 800f));
        assertEquals(3 * n, curve.generatePenumbra(penumbra, 100, 200, 10f, 800f));
        // A position still at 0 shows the generators wrote with absolute puts or rewound
        // afterwards.
        for (FloatBuffer fb : new FloatBuffer[] {params, points, tangents, vertices, normals, shadow, penumbra}) {
            assertEquals(0, fb.position());
        }
        // The last parameter is exactly 2, the end of the second segment.
        assertEquals(2f, params.get(n - 1), 0f);
        float previous = -1;
        for (int i = 0; i < n; i++) {
            float t = params.get(i);
            assertTrue(t > previous);
            previous = t;
            // The segment is the integer part of t, clamped so t = 2 becomes segment 1 at local 1;
            // t = 1.5 reads offset 6 at local 0.5.
            int seg = Math.min((int) t, 1);
            float[] b = bezier(DATA, 6 * seg, t - seg, 0), d = bezier(DATA, 6 * seg, t - seg, 1);
            assertArrayEquals(b, at(points, i), 1e-3f);
            // A zero cross product makes the tangent parallel to d, and the positive dot product
            // below makes it point the same way; its length is not checked.
            assertEquals(0, cross(d, at(tangents, i)), 1e-3f * length(d) * length(at(tangents, i)));
            assertTrue(d[0] * tangents.get(2 * i) + d[1] * tangents.get(2 * i + 1) > 0);
            // The strip vertices sit 3 to the left and 3 to the right of the point, a width of 6.
            assertLeftNormal(d, minus(at(vertices, 2 * i), b), 3f);
            assertLeftNormal(d, minus(b, at(vertices, 2 * i + 1)), 3f);
            assertArrayEquals(b, at(normals, 2 * i), 1e-3f);
            assertLeftNormal(d, minus(at(normals, 2 * i + 1), b), 10f);
            // Shadow: away from the light at (100,200), 800 long.
            float[] away = minus(b, new float[] {100, 200});
            float[] ray = minus(at(shadow, 2 * i + 1), b);
            assertArrayEquals(b, at(shadow, 2 * i), 1e-3f);
            assertEquals(800f, length(ray), 1e-2f);
            // A zero cross product keeps the shadow ray on the line from the light through the
            // point; the tolerance scales with both lengths.
            assertEquals(0, cross(away, ray), 1e-3f * length(away) * 800);
            // Penumbra: two 800-long rays leaning atan(10/distance) to either side of it.
            float lean = (float) Math.atan2(10, length(away));
            assertArrayEquals(b, at(penumbra, 3 * i), 1e-3f);
            for (int side = 1; side <= 2; side++) {
                float[] edge = minus(at(penumbra, 3 * i + side), b);
                assertEquals(800f, length(edge), 1e-2f);
                // Signed angle from away to edge, via atan2 of cross and dot: side 1 turns
                // clockwise, side 2 counterclockwise.
                float angle = (float) Math.atan2(cross(away, edge), away[0] * edge[0] + away[1] * edge[1]);
                assertEquals(side == 1 ? -lean : lean, angle, 1e-4f);
            }
        }
    }

    @Test
    public void bezierBufferSamplesOneSegmentWithItsParameters() {
        BezierBuffer buffer = new BezierBuffer();
        // Offset 6 loads only the second segment, points 3 to 6.
        buffer.set(DATA, 6);
        int n = buffer.getSize();
        assertTrue(n > 3);
        FloatBuffer colors = FloatBuffer.allocate(4 * n), normals = FloatBuffer.allocate(4 * n);
        FloatBuffer vertices = FloatBuffer.allocate(4 * n);
        // Red runs from 0 to 1 with the parameter, green the other way.
        assertEquals(n, buffer.placeColors(colors, new float[] {0, 1, 0, 1, 1, 0, 0, 1}, false));
        assertEquals(n, buffer.placeNormals(normals, 10f));
        assertEquals(n, buffer.placeVertices(vertices, 6f));
        assertEquals(0f, colors.get(0), 0f);
        assertEquals(1f, colors.get(4 * n - 4), 0f);
        for (int i = 0; i < n; i++) {
            // The local parameter, recovered from the red channel.
            float t = colors.get(4 * i);
            assertEquals(1 - t, colors.get(4 * i + 1), 1e-6f);
            assertTrue(i == 0 || t > colors.get(4 * i - 4));
            float[] b = bezier(DATA, 6, t, 0), d = bezier(DATA, 6, t, 1);
            assertArrayEquals(b, at(normals, 2 * i), 1e-3f);
            assertLeftNormal(d, minus(at(normals, 2 * i + 1), b), 10f);
            // The strip's offsets follow the corner bisectors: centred on the point, 6 wide, left first.
            float[] side = minus(at(vertices, 2 * i), at(vertices, 2 * i + 1));
            // The midpoint of the two strip vertices is the curve point.
            assertArrayEquals(b, new float[] {at(vertices, 2 * i + 1)[0] + side[0] / 2, at(vertices, 2 * i + 1)[1] + side[1] / 2}, 1e-3f);
            assertEquals(6f, length(side), 1e-3f);
            assertTrue(cross(d, side) > 0);
        }
        // Mirrored: start and end colours per side, one blend per strip vertex.
        FloatBuffer mirrored = FloatBuffer.allocate(8 * n);
        // Four RGBA colours and two vertices per sample, so sample 1 starts at float 8 and its
        // second vertex at float 12.
        buffer.placeColors(mirrored, new float[] {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0}, true);
        float t = colors.get(4), u = mirrored.get(8), v = mirrored.get(12);
        assertEquals(t, u, 1e-6f);
        assertEquals(1 - t, v, 1e-6f);

        // closest snaps onto a sample within 10 units and returns its parameter.
        float[] near = {at(normals, 2)[0] + 0.03f, at(normals, 2)[1] - 0.04f};
        assertEquals(t, buffer.closest(near), 0f);
        assertArrayEquals(at(normals, 2), near, 0f);
        // The segment never rises above y = 110, so this point is at least 20 away; closest
        // returns -1 and leaves the array untouched.
        float[] far = {110, 130};
        assertEquals(-1f, buffer.closest(far), 0f);
        assertArrayEquals(new float[] {110, 130}, far, 0f);

        // add appends a second segment; set starts over.
        BezierBuffer first = new BezierBuffer();
        first.set(DATA, 0);
        // add appends the first segment's samples after the second's, and set then drops both.
        buffer.add(DATA, 0);
        assertEquals(n + first.getSize(), buffer.getSize());
        buffer.set(DATA, 6);
        assertEquals(n, buffer.getSize());
    }
}
