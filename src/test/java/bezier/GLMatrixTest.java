/*
 * Checks GLMatrix by mapping points through it and by multiplying matrices against their inverses,
 * comparing with the identity within small tolerances. It covers composed scale, translation and
 * rotation, general and rigid inversion, orthographic and look-at views, and round trips through
 * ZYX angles and quaternions. The helpers apply and product wrap transform and mul, so each check
 * reads as a point or a matrix equation.
 */
package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class GLMatrixTest {
    /**
     * The 16 entries of the identity matrix.
     */
    private static final float[] IDENTITY = GLMatrix.makeIdentity().mat;

    private static float[] apply(GLMatrix m, float x, float y, float z) {
        Vector3f v = m.transform(new Vector3f(x, y, z));
        return new float[] {v.x, v.y, v.z};
    }

    private static GLMatrix product(GLMatrix a, GLMatrix b) {
        // Works on a copy of a, so neither argument is changed by the product.
        return new GLMatrix(a).mul(b);
    }

    /** A turn of 0.7 about (1,2,3), then a move by (1,2,3). */
    private static GLMatrix rigid() {
        return product(GLMatrix.makeTranslation(new Vector3f(1, 2, 3)), GLMatrix.makeRotation(new Vector3f(1, 2, 3), 0.7f));
    }

    @Test
    public void composedTransformsMapPointsAndInvertBack() {
        GLMatrix m = product(product(GLMatrix.makeRotationZ((float) Math.PI / 2), GLMatrix.makeTranslation(new Vector3f(1, 2, 3))),
                GLMatrix.makeScale(new Vector3f(2, 3, 4)));
        // (1,1,1) scaled to (2,3,4), moved to (3,5,7), turned a quarter about z to (-5,3,7).
        assertArrayEquals(new float[] {-5, 3, 7}, apply(m, 1, 1, 1), 1e-5f);
        assertArrayEquals(IDENTITY, product(m, m.inverse()).mat, 1e-5f);
        // Its largest entries lie off the diagonal, so the pivoting swaps rows.
        GLMatrix swapped = new GLMatrix(new float[] {1, 5, 0, 0, 2, 1, 7, 0, 9, 0, 1, 0, 1, 2, 3, 1}, 0);
        assertArrayEquals(IDENTITY, product(swapped, swapped.inverse()).mat, 1e-5f);
        GLMatrix inverted = new GLMatrix(swapped);
        // invert works in place and returns true when the matrix has an inverse.
        assertTrue(inverted.invert());
        assertArrayEquals(IDENTITY, product(inverted, swapped).mat, 1e-5f);
        // A singular matrix: invert leaves it as it was and inverse gives zeros.
        GLMatrix flat = GLMatrix.makeScale(new Vector3f(1, 0, 1));
        assertFalse(flat.invert());
        assertArrayEquals(GLMatrix.makeScale(new Vector3f(1, 0, 1)).mat, flat.mat, 0f);
        assertArrayEquals(new float[16], flat.inverse().mat, 0f);
    }

    @Test
    public void theEditorsProjectionMapsItsBoxOntoTheUnitCube() {
        GLMatrix p = GLMatrix.makeOrthographic(-50, 550, 20, 620, -10, 10);
        assertArrayEquals(new float[] {-1, -1, -1}, apply(p, -50, 20, 10), 1e-6f);
        assertArrayEquals(new float[] {1, 1, 1}, apply(p, 550, 620, -10), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0}, apply(p, 250, 320, 0), 1e-6f);
    }

    @Test
    public void lookingAtPutsTheEyeAtTheOriginFacingMinusZ() {
        Vector3f eye = new Vector3f(1, 2, 3), target = new Vector3f(4, -1, 0);
        // The arguments are target, then eye, then up.
        GLMatrix view = GLMatrix.makeLookingAt(target, eye, new Vector3f(0, 1, 0));
        assertArrayEquals(new float[] {0, 0, 0}, apply(view, 1, 2, 3), 1e-5f);
        // The target lies at (3,-3,-3) from the eye, length √27, straight along -z.
        assertArrayEquals(new float[] {0, 0, -(float) Math.sqrt(27)}, apply(view, 4, -1, 0), 1e-5f);
        // The eye vector passed in is left unchanged.
        assertEquals(new Vector3f(1, 2, 3), eye);
    }

    @Test
    public void rigidInversesUndoTheTranslationToo() {
        GLMatrix m = rigid();
        assertArrayEquals(IDENTITY, product(m, m.inverseRigid()).mat, 1e-5f);
        // invertRigid yields the same values as the general inverse.
        assertArrayEquals(m.inverse().mat, m.invertRigid().mat, 1e-5f);
    }

    @Test
    public void zyxAnglesComeBackFromTheirMatrix() {
        Vector3f angles = GLMatrix.makeRotationZYX(new Vector3f(0.1f, 0.2f, 0.3f)).extractRotationZYX();
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f}, new float[] {angles.x, angles.y, angles.z}, 1e-5f);
        // At y = +-90 degrees x and z turn about one axis; the angles found rebuild the matrix.
        for (float y : new float[] {(float) Math.PI / 2, -(float) Math.PI / 2}) {
            GLMatrix m = GLMatrix.makeRotationZYX(new Vector3f(0.4f, y, 0.3f));
            // The angles found may differ from those given, but they must rebuild the same matrix.
            assertArrayEquals(m.mat, GLMatrix.makeRotationZYX(m.extractRotationZYX()).mat, 1e-5f);
        }
    }

    @Test
    public void quaternionsComeBackFromTheirMatrix() {
        // (0,1,0.001,0) and (1,0,0,0) have w = 0, half turns, where the matrix trace 4w²-1 is at
        // its lowest, -1.
        Quat4f[] turns = {new Quat4f(0, 1, 0.001f, 0), new Quat4f(-1.16e-4f, -0.9323f, -1.96e-4f, -0.3616f),
            new Quat4f(0.2f, 0.3f, 0.1f, 0.9f), new Quat4f(1, 0, 0, 0), new Quat4f(0.1f, 0.2f, 0.95f, 0.1f)};
        for (Quat4f q : turns) {
            // Normalized, so the extracted quaternion can be compared component by component.
            q.normalize();
            assertSameTurn(q, GLMatrix.makeFromQuaternion(q).extractQuaternion());
        }
    }

    /** q and -q are the same turn. */
    private static void assertSameTurn(Quat4f q, Quat4f back) {
        // Flips back to q's hemisphere; a dot product of -1 means back is -q.
        float sign = Math.signum(q.x * back.x + q.y * back.y + q.z * back.z + q.w * back.w);
        assertArrayEquals(new float[] {q.x, q.y, q.z, q.w}, new float[] {sign * back.x, sign * back.y, sign * back.z, sign * back.w}, 1e-4f);
    }

    @Test
    public void aQuaternionTurnsTheWayItsAxisAndAngleDo() {
        // 0.7 reads back through the trace branch, 2.5 through a diagonal one.
        for (float angle : new float[] {0.7f, 2.5f}) {
            Quat4f q = new Quat4f();
            // vecmath scales the axis (1,2,3) to unit length when setting from an axis and angle.
            q.set(new AxisAngle4f(1, 2, 3, angle));
            GLMatrix turn = GLMatrix.makeRotation(new Vector3f(1, 2, 3), angle);
            assertArrayEquals(turn.mat, GLMatrix.makeFromQuaternion(q).mat, 1e-5f);
            assertSameTurn(q, turn.extractQuaternion());
        }
    }
}
