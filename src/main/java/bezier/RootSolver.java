/*
 * Finds real roots of monic polynomials by Bairstow's method. A polynomial is stored without its
 * leading 1, highest power first, so {1, -1, 2} means x^3 + x^2 - x + 2. solveRoots repeatedly
 * calls bairstowFactor to fit a quadratic factor x^2 + r0 x + r1 by Newton steps, then solves that
 * factor with solveQuadratic and continues on the quotient. Complex pairs come out as NaN.
 */
package bezier;

public class RootSolver {

    /**
     * 50 Newton steps per attempt and 10 random restarts per factor.
     */
    static final int MAX_ITERATIONS = 50, MAX_ATTEMPTS = 10;

    /**
     * Synthetic division by x^2 + d0 x + d1, using the recurrence q[i] = p[i] - d0*q[i-1] -
     * d1*q[i-2] with an implied leading 1 before q[0]. Dividing {1, -1, 2} by {-1, 1} gives q0 =
     * 2, q1 = -1 + 2 - 1 = 0, q2 = 2 - 0 - 2 = 0. The first pLen-2 entries are the quotient x + 2,
     * and the last two are remainder terms that are both zero only when the divisor is an exact
     * factor.
     */
    public static void divide(float[] p, int pOff, int pLen, float[] q, int qOff, float[] d, int dOff, int dLen) {
        for (int i = 0; i < pLen; i++) {
            q[qOff + i] = p[pOff + i];
            for (int j = 0; j <= i && j < dLen; j++) {
                q[qOff + i] -= d[dOff + j] * (j == i ? 1 : q[qOff + i - j - 1]);
            }
        }
    }

    public static boolean inRange(float f, float eps) {
        // True only for |f| < eps, with a strict bound. NaN gives false, so a diverging step never
        // counts as converged.
        return f < eps && -f < eps;
    }

    public static boolean bairstowFactor(float[] p, int pOff, int pLen, float[] q, int qOff, float[] r, int rOff, float eps) {
        // Needs pLen of at least 3. A second division of q yields the partial derivatives used in
        // the 2x2 Newton step for du and dv.
        float[] qp = new float[pLen - 1];
        float du = 2 * eps, dv = 2 * eps;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            divide(p, pOff, pLen, q, qOff, r, rOff, 2);
            divide(q, qOff, pLen - 1, qp, 0, r, rOff, 2);
            float b1 = q[qOff + pLen - 1], b2 = q[qOff + pLen - 2], b3 = q[qOff + pLen - 3];
            // When the second quotient is too short, c3 takes the implied leading 1.
            float c1 = qp[pLen - 2], c2 = qp[pLen - 3], c3 = pLen > 3 ? qp[pLen - 4] : 1;
            du = -(b1 * c3 - b2 * c2) / (c2 * c2 - c3 * (c1 - b2));
            dv = -(b2 * (c1 - b2) - b1 * c2) / (c2 * c2 - c3 * (c1 - b2));
            if (inRange(du, eps) && inRange(dv, eps)) {
                break;
            }
            r[0] += du;
            r[1] += dv;
        }
        // Success means the last step was within eps. q then holds the quotient from the final
        // divisor r.
        if (inRange(du, eps) && inRange(dv, eps)) {
            return true;
        }
        return false;
    }

    public static void solveRoots(float[] polynomial, int pOff, int degree, float[] roots, int rOff, float eps) {
        int len = degree;
        float[] p = new float[len], q = new float[len];
        float[] r = new float[2];
        System.arraycopy(polynomial, pOff, p, 0, len);
        int failCount = 0;
        while (len > 2) {
            // Each attempt starts from (x-u)(x-v) with u and v in [0, 1).
            float u = (float) Math.random(), v = (float) Math.random();
            r[0] = -u - v;
            r[1] = u * v;
            // After 10 failed attempts the next result is used even if it has not converged.
            if (!bairstowFactor(p, 0, len, q, 0, r, 0, eps) && failCount < MAX_ATTEMPTS) {
                failCount++;
                continue;
            }
            solveQuadratic(r, 0, roots, rOff);
            rOff += 2;
            len -= 2;
            failCount = 0;
            // The first len-2 entries of q are the reduced polynomial for the next pass.
            System.arraycopy(q, 0, p, 0, len);
        }
        if (len == 2) {
            solveQuadratic(p, 0, roots, rOff);
        } else if (len == 1) {
            // A linear remainder x + p0 has the root -p0. When len is 0, nothing is written. roots
            // needs degree entries.
            roots[rOff] = -p[0];
        }
    }

    public static void solveQuadratic(float[] p, int pOff, float[] r, int rOff) {
        // p holds {b, c} for x^2 + bx + c. For {-1, 1} the discriminant is -3, giving NaN, NaN.
        // For {2, 1} it is 0, giving -1, -1.
        float s = p[pOff] * p[pOff] - 4 * p[pOff + 1];
        if (s < 0) {
            r[rOff] = Float.NaN;
            r[rOff + 1] = Float.NaN;
        } else {
            s = (float) Math.sqrt(s);
            r[rOff] = (-p[pOff] + s) / 2;
            r[rOff + 1] = (-p[pOff] - s) / 2;
        }
    }

    public static void printPoly(float[] p, int pOff, int pLen) {
        if (pLen > 1) {
            // Prints the implied leading term first. For {-1, 1} the output is x^2-1.0x+1.0, and a
            // negative coefficient carries its own minus sign.
            System.out.print("x^" + pLen);
        } else if (pLen > 0) {
            System.out.print("x");
        } else {
            System.out.print("1");
        }
        for (int i = 0; i < pLen; i++) {
            if (p[pOff + i] > 0) {
                System.out.print("+");
            }
            System.out.print(p[pOff + i]);
            if (i < pLen - 2) {
                System.out.print("x^");
                System.out.print(pLen - i - 1);
            } else if (i < pLen - 1) {
                System.out.print("x");
            }
        }
    }

    public static void printArray(float[] p, int pOff, int pLen) {
        System.out.print("{");
        for (int i = 0; i < pLen; i++) {
            System.out.print(p[pOff + i]);
            if (i < pLen - 1) {
                System.out.print(", ");
            }
        }
        System.out.print("}");
    }

    /**
     * Demonstrates division, one Bairstow factoring, two quadratics, and the quartic x^4 - 3x^3 +
     * 3x^2 - 3x + 1. The fifth root slot stays 0.
     */
    public static void main(String[] args) {
        int dim = 4;
        float[] a = new float[]{1, -1, 2};
        float[] b = new float[]{-1, 1};
        printPoly(a, 0, dim - 1);
        System.out.print("/");
        printPoly(b, 0, dim - 2);
        System.out.print("=");
        float[] c = new float[dim - 1];
        divide(a, 0, dim - 1, c, 0, b, 0, 2);
        printPoly(c, 0, 1);
        System.out.println();
        printArray(c, 0, dim - 1);
        System.out.println();
        float[] f = new float[]{-0.5f, 0};
        bairstowFactor(a, 0, dim - 1, c, 0, f, 0, 1e-3f);
        printPoly(c, 0, 1);
        System.out.println();
        printArray(c, 0, dim - 1);
        System.out.println();
        System.out.print("Solution to ");
        printPoly(b, 0, 2);
        System.out.print(" is ");
        solveQuadratic(b, 0, c, 0);
        printArray(c, 0, 2);
        System.out.println();
        b[0] = 2;
        b[1] = 1;
        System.out.print("Solution to ");
        printPoly(b, 0, 2);
        System.out.print(" is ");
        solveQuadratic(b, 0, c, 0);
        printArray(c, 0, 2);
        System.out.println();
        float[] polynomial = new float[]{-3f, 3f, -3f, 1f};
        float[] roots = new float[5];
        solveRoots(polynomial, 0, 4, roots, 0, 1e-4f);
        printArray(roots, 0, 5);
        System.out.println();
    }
}
