/*
 * Checks RootSolver through the text printed by its main and through direct calls to divide and
 * solveRoots. Polynomials are monic, with the leading 1 left out and the other coefficients listed
 * from the next-highest power down: {0,0,1} is x^3 + 1.
 */
package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class RootSolverTest {

    @Test
    public void mainPrintsItsWorkedExamples() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while main runs and restored in finally, even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            RootSolver.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // \R splits on any line break, whatever the platform.
        String[] lines = out.toString().split("\\R");
        assertEquals("{2.0, 0.0, 0.0}", lines[1]);
        // The discriminant 1 - 4 = -3 is negative, so both slots are NaN.
        assertEquals("Solution to x^2-1.0x+1.0 is {NaN, NaN}", lines[4]);
        assertEquals("Solution to x^2+2.0x+1.0 is {-1.0, -1.0}", lines[5]);
        // x^4 - 3x^3 + 3x^2 - 3x + 1 has two real roots and one complex pair.
        float[] roots = new float[4];
        int real = 0;
        // Strips the braces and treats NaN and 0 as empty slots, so only real roots are counted.
        for (String root : lines[6].replaceAll("[{}]", "").split(", ")) {
            float x = Float.parseFloat(root);
            if (real < 4 && !Float.isNaN(x) && x != 0f) {
                roots[real++] = x;
            }
        }
        Arrays.sort(roots, 0, real);
        assertEquals(2, real);
        assertEquals(0.4643f, roots[0], 1e-3f);
        assertEquals(2.1537f, roots[1], 1e-3f);
    }

    @Test
    public void divisionLeavesTheRemainderInTheLastTwoSlots() {
        // x^3 + 0x^2 + 0x + 1 by x^2 - x + 1: quotient x + 1, remainder 0, since x^3+1 = (x+1)(x^2-x+1).
        float[] q = new float[3];
        RootSolver.divide(new float[] {0, 0, 1}, 0, 3, q, 0, new float[] {-1, 1}, 0, 2);
        // The quotient coefficient comes first, then the remainder; the result must be exact.
        assertArrayEquals(new float[] {1, 0, 0}, q, 0f);
        // x^3 + 2 by x^2 - x + 1 leaves 1 over.
        RootSolver.divide(new float[] {0, 0, 2}, 0, 3, q, 0, new float[] {-1, 1}, 0, 2);
        assertArrayEquals(new float[] {1, 0, 1}, q, 0f);
    }

    @Test
    public void solveRootsFindsEveryRealRootOfEvenAndOddDegrees() {
        // (x-1)(x-2)(x-3)(x-4) and (x-1)(x-2)(x-3): pairs of quadratic factors, then a linear one.
        float[] roots = new float[4];
        // {-10,35,-50,24} is x^4 - 10x^3 + 35x^2 - 50x + 24.
        RootSolver.solveRoots(new float[] {-10, 35, -50, 24}, 0, 4, roots, 0, 1e-5f);
        Arrays.sort(roots);
        assertArrayEquals(new float[] {1, 2, 3, 4}, roots, 1e-2f);
        roots = new float[3];
        RootSolver.solveRoots(new float[] {-6, 11, -6}, 0, 3, roots, 0, 1e-5f);
        Arrays.sort(roots);
        assertArrayEquals(new float[] {1, 2, 3}, roots, 1e-2f);
    }
}
