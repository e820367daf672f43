/*
 * Builds and combines 4x4 float transformation matrices stored column-major in a 16-entry array,
 * so the entry at row r and column c is mat[c*4 + r] and a translation sits at indices 12, 13 and
 * 14. Static make* factories return new matrices for translation, axis, Euler and quaternion
 * rotations, scale, shear, a look-at view and perspective or orthographic projection. Most
 * instance methods then post-multiply this matrix in place (this = this * X) and return this for
 * chaining. A private identity flag lets mul, transpose, scale and the inverses skip work.
 * Inversion runs a full-pivot Gauss-Jordan elimination on a copy of the array, and the extract
 * methods read Euler angles, a quaternion or axis directions back out.
 */
package bezier;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class GLMatrix {
	
	/**
	 * Shortcut flag meaning mat holds the identity. It must never be true while mat holds anything
	 * else, because mul, transpose, scale, inverse and invert return early on it without reading
	 * mat. Writing straight into the public mat of a matrix from makeIdentity leaves the flag set.
	 * A false flag on an identity only costs the shortcut.
	 */
	private boolean isIdentity;
	
	/**
	 * Column-major: entry (row r, column c) is mat[c*4 + r]. It always holds MATRIX_SIZE floats,
	 * allocated once per instance and overwritten in place by set and the arithmetic methods.
	 */
	public float[] mat;
	
	/**
	 * Within this class only extractQuaternion reads it, as the smallest square root it will
	 * divide by. It is public and non-final, so changing it affects every instance at once.
	 */
	public static float GL_ZERO_TOLERANCE = 1e-4f;
	public static final int MATRIX_DIMEN = 4;
	public static final int MATRIX_SIZE = MATRIX_DIMEN * MATRIX_DIMEN;
	
	/**
	 * All 16 entries start at 0 by Java array defaulting. makeZero relies on this, and so do the
	 * factories for every entry they do not write.
	 */
	private GLMatrix() {
		mat = new float[MATRIX_SIZE];	
		isIdentity = false;
	}
	
	/**
	 * Copies 16 consecutive floats starting at offset, read as column-major like mat. matArray
	 * needs at least offset + 16 elements, or System.arraycopy throws.
	 */
	public GLMatrix(float[] matArray, int offset) {
		mat = new float[MATRIX_SIZE];
		System.arraycopy(matArray, offset, mat, 0, MATRIX_SIZE);
		isIdentity = false;
	}
	
	/**
	 * Deep copy of the array and the identity flag, so later changes to either matrix do not reach
	 * the other.
	 */
	public GLMatrix(GLMatrix m) {
		mat = new float[MATRIX_SIZE];
		System.arraycopy(m.mat, 0, mat, 0, MATRIX_SIZE);
		isIdentity = m.isIdentity;
	}
	
	/**
	 * returns a matrix with all elements zero
	 * 0 0 0 0
	 * 0 0 0 0
	 * 0 0 0 0
	 * 0 0 0 0
	 */
	public static GLMatrix makeZero() {
		return new GLMatrix();
	}
	
	/**
	 * returns an identity matrix
	 * 1 0 0 0
	 * 0 1 0 0
	 * 0 0 1 0
	 * 0 0 0 1
	 */
	public static GLMatrix makeIdentity() {
		// The only place in the class that sets the flag to true. The copy constructor and
		// set(GLMatrix) carry it over from a source matrix.
		GLMatrix m = new GLMatrix();
		m.mat[0*4 + 0] = 1;
		m.mat[1*4 + 1] = 1;
		m.mat[2*4 + 2] = 1;
		m.mat[3*4 + 3] = 1;
		m.isIdentity = true;
		return m;
	}
	
	/**
	 * returns a translation matrix for translation t
	 * 1 0 0 tx
	 * 0 1 0 ty
	 * 0 0 1 tz
	 * 0 0 0 1
	 */
	public static GLMatrix makeTranslation(Vector3f t) {
		// A zero translation returns the flagged identity, so a later mul with it reduces to a
		// copy. Otherwise t goes into column 3, which every transform call adds to the point.
		if (t.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		m.mat[0*4 + 0] = 1;
		m.mat[1*4 + 1] = 1;
		m.mat[2*4 + 2] = 1;
		
		m.mat[3*4 + 0] = t.x; // 0,3
		m.mat[3*4 + 1] = t.y; // 1,3
		m.mat[3*4 + 2] = t.z; // 2,3
		m.mat[3*4 + 3] = 1;
		return m;
	}
	
	/**
	 * returns a rotation matrix for around the axis and angle (radians)
	 * cos(x) + x^2(1-cos(x))		yx(1-cos(x)) - z sin(x)		zx(1-cos(x)) + y sin(x) 	0
	 * xy(1-cos(x)) + z sin(x)		cos(x) + y^2(1-cos(x))		zy(1-cos(x)) - x sin(x)		0
	 * xz(1-cos(x)) - y sin(x) 		yz(1-cos(x)) + x sin(x)		cos(x) + z^2(1-cos(x))		0
	 * 0							0							0							1
	 */
	public static GLMatrix makeRotation(Vector3f axis, float angle) {
		// A zero angle returns identity before the axis is looked at. Otherwise this is the
		// Rodrigues form written column by column. Example: axis (0,0,5) and angle pi/2 normalize
		// to (0,0,1), and cos 0 and sin 1 give mat[1] = 1 and mat[4] = -1, the same as
		// makeRotationZ(pi/2).
		if (angle == 0) return makeIdentity();
		
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		
		GLMatrix m = new GLMatrix();
		Vector3f dir = new Vector3f();
		// Normalizing into a new vector leaves the caller's axis unchanged and lets an axis of any
		// nonzero length be passed.
		dir.normalize(axis);
		
		m.mat[0*4 +0] = cos + (dir.x * dir.x * (1 - cos));
		m.mat[0*4 +1] = dir.z * sin + (dir.y * dir.x * (1 - cos));
		m.mat[0*4 +2] = -dir.y * sin + (dir.z * dir.x * (1 - cos));
		
		m.mat[1*4 +0] = -dir.z * sin + (dir.x * dir.y * (1 - cos));
		m.mat[1*4 +1] = cos + (dir.y * dir.y * (1 - cos));
		m.mat[1*4 +2] = dir.x * sin + (dir.z * dir.y * (1 - cos));
		
		m.mat[2*4 +0] = dir.y * sin + (dir.x * dir.z * (1 - cos));
		m.mat[2*4 +1] = -dir.x * sin + (dir.y * dir.z * (1 - cos));
		m.mat[2*4 +2] = cos + (dir.z * dir.z * (1 - cos));
		
		m.mat[3*4 +3] = 1;
		
		return m;
	}
	
	/**
	 * Intrinsic Y, X, Z application of angles
	 */
	public static GLMatrix makeRotationYXZ(Vector3f angles) {
		// The entries trace to Ry(angles.y) * Rx(angles.x) * Rz(angles.z), each with the sign
		// convention of makeRotationX/Y/Z. For example, column 2 is Ry applied to Rx's column (0,
		// -sin x, cos x), which gives (cos x sin y, -sin x, cos x cos y).
		if (angles.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		float ch = (float)Math.cos(angles.x);
		float sh = (float)Math.sin(angles.x);
		float cb = (float)Math.cos(angles.y);
		float sb = (float)Math.sin(angles.y);
		float ca = (float)Math.cos(angles.z);
		float sa = (float)Math.sin(angles.z);
		m.mat[0*4 +0] = cb*ca + sh*sb*sa;
		m.mat[0*4 +1] = ch*sa;
		m.mat[0*4 +2] = cb*sh*sa - ca*sb;
		
		m.mat[1*4 +0] = ca*sh*sb - cb*sa;
		m.mat[1*4 +1] = ch*ca;
		m.mat[1*4 +2] = cb*ca*sh + sb*sa;
		
		m.mat[2*4 +0] = ch*sb;
		m.mat[2*4 +1] = -sh;
		m.mat[2*4 +2] = ch*cb;
		m.mat[2*4 +3] = 0;
		
		m.mat[3*4 +3] = 1;
		
		return m;
	}
	
	/*
	 * Intrinsic Z, Y, X application of angles
	 */
	public static GLMatrix makeRotationZYX(Vector3f angles) {
		// The entries trace to Rz(angles.z) * Ry(angles.y) * Rx(angles.x). For example, column 0
		// is Rz applied to (cos y, 0, -sin y), which gives (cos y cos z, cos y sin z, -sin y). So
		// mat[2] holds -sin y, which extractRotationZYX reads back.
		if (angles.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		float ch = (float)Math.cos(angles.x);
		float sh = (float)Math.sin(angles.x);
		float cb = (float)Math.cos(angles.y);
		float sb = (float)Math.sin(angles.y);
		float ca = (float)Math.cos(angles.z);
		float sa = (float)Math.sin(angles.z);
		m.mat[0*4 +0] = cb*ca;
		m.mat[0*4 +1] = cb*sa;
		m.mat[0*4 +2] = -sb;
		
		m.mat[1*4 +0] = -ch*sa + sh*sb*ca;
		m.mat[1*4 +1] = ch*ca + sh*sb*sa;
		m.mat[1*4 +2] = sh*cb;
		
		m.mat[2*4 +0] = sh*sa + ch*sb*ca;
		m.mat[2*4 +1] = -sh*ca + ch*sb*sa;
		m.mat[2*4 +2] = ch*cb;
		
		m.mat[3*4 +3] = 1;
		
		return m;
	}
	
	/**
	 * Column 1 becomes (0, cos, sin) and column 2 becomes (0, -sin, cos), so for angle pi/2 the y
	 * axis maps onto z.
	 */
	public static GLMatrix makeRotationX(float angle) {
		if (angle == 0) return makeIdentity();
		
		GLMatrix m = new GLMatrix();
		
		m.mat[0*4 + 0] = 1;
		m.mat[1*4 + 1] = (float)Math.cos(angle);
		m.mat[1*4 + 2] = (float)Math.sin(angle);
		m.mat[2*4 + 1] = -(float)Math.sin(angle);
		m.mat[2*4 + 2] = (float)Math.cos(angle);
		m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	/**
	 * Column 0 becomes (cos, 0, -sin) and column 2 becomes (sin, 0, cos), so for pi/2 the z axis
	 * maps onto x.
	 */
	public static GLMatrix makeRotationY(float angle) {
		if (angle == 0) return makeIdentity();
		
		GLMatrix m = new GLMatrix();
		
		m.mat[0*4 + 0] = (float)Math.cos(angle);
		m.mat[0*4 + 2] = -(float)Math.sin(angle);
		m.mat[1*4 + 1] = 1;
		m.mat[2*4 + 0] = (float)Math.sin(angle);
		m.mat[2*4 + 2] = (float)Math.cos(angle);
		m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	/**
	 * Column 0 becomes (cos, sin, 0) and column 1 becomes (-sin, cos, 0), so for pi/2 the x axis
	 * maps onto y.
	 */
	public static GLMatrix makeRotationZ(float angle) {
		if (angle == 0) return makeIdentity();
		
		GLMatrix m = new GLMatrix();
		
		m.mat[0*4 + 0] = (float)Math.cos(angle);
		m.mat[0*4 + 1] = (float)Math.sin(angle);
		m.mat[1*4 + 0] = -(float)Math.sin(angle);
		m.mat[1*4 + 1] = (float)Math.cos(angle);
		m.mat[2*4 + 2] = 1;
		m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	/**
	 * The quaternion is used as given, without normalizing, so only a unit quaternion yields a
	 * pure rotation; the all-zero quaternion returns identity. Example: q = (0, 0, 0.7071,
	 * 0.7071), a quarter turn about z, gives z2 = 1 and zw = 1, so mat[0] = 0, mat[1] = 1 and
	 * mat[4] = -1, matching makeRotationZ(pi/2).
	 */
	public static GLMatrix makeFromQuaternion(Quat4f q) {
		if (q.x == 0 && q.y == 0 && q.z == 0 && q.w == 0)
			return makeIdentity();
		
		GLMatrix m = new GLMatrix();
		
		// Each product is doubled once here, so the entries below are plain sums and differences.
		float x2 = 2*q.x*q.x;
		float xy = 2*q.x*q.y;
		float xz = 2*q.x*q.z;
		float xw = 2*q.x*q.w;
		
		float y2 = 2*q.y*q.y;
		float yz = 2*q.y*q.z;
		float yw = 2*q.y*q.w;
		
		float z2 = 2*q.z*q.z;
		float zw = 2*q.z*q.w;
		
		m.mat[0*4 + 0] = 1 - y2 - z2;
		m.mat[0*4 + 1] = xy + zw;
		m.mat[0*4 + 2] = xz - yw;
		m.mat[1*4 + 0] = xy - zw;
		m.mat[1*4 + 1] = 1 - x2 - z2;
		m.mat[1*4 + 2] = yz + xw;
		m.mat[2*4 + 0] = xz + yw;
		m.mat[2*4 + 1] = yz - xw;
		m.mat[2*4 + 2] = 1- x2 - y2;
		m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	/*
	 * s.x 0 	0 	0
	 * 0 s.y 	0	0
	 * 0 0 s.z 	0
	 * 0 0 0 	1
	 */
	public static GLMatrix makeScale(Vector3f s) {
		// Only exactly (1,1,1) short-circuits to identity. A zero component is kept and gives a
		// singular matrix, which inverse turns into the zero matrix.
		if (s.x == 1 && s.y == 1 && s.z == 1)
			return makeIdentity();
		GLMatrix m = new GLMatrix();
		m.mat[0*4 +0] = s.x;
		m.mat[1*4 +1] = s.y;
		m.mat[2*4 +2] = s.z;
		m.mat[3*4 +3] = 1;
		return m;
	}
	
	/*
	 * 1 	sh.x 	sh.y 	0
	 * 0 	1 		0 		0
	 * 0 	0 		1 		0
	 * 0 	0 		0 		1
	 */
	public static GLMatrix makeShearX(Vector2f sh) {
		// Writes row 0 at columns 1 and 2, so transform gives x' = x + sh.x*y + sh.y*z, with y and
		// z unchanged.
		if (sh.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		m.mat[0*4 + 0] = 1;
		m.mat[1*4 + 0] = sh.x;
		m.mat[1*4 + 1] = 1;
		m.mat[2*4 + 0] = sh.y;
		m.mat[2*4 + 2] = 1;
		m.mat[3*4 + 3] = 1;
		return m;
	}
	
	/*
	 * 1 	0 	0	0
	 * sh.x	1 	sh.y	0
	 * 0 	0 	1	0
	 * 0 	0 	0	1
	 */
	public static GLMatrix makeShearY(Vector2f sh) {
		// Writes row 1, so y' = y + sh.x*x + sh.y*z. For example, sh = (2, 0) moves point (1, 0,
		// 0) to (1, 2, 0).
		if (sh.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		m.mat[0*4 + 0] = 1;
		m.mat[0*4 + 1] = sh.x;
		m.mat[1*4 + 1] = 1;
		m.mat[2*4 + 1] = sh.y;
		m.mat[2*4 + 2] = 1;
		m.mat[3*4 + 3] = 1;
		return m;
	}
	
	/*
	 * 1 0 sh.x 0
	 * 0 1 sh.y 0
	 * 0 0 1 0
	 * 0 0 0 1
	 */
	public static GLMatrix makeShearZ(Vector2f sh) {
		// Writes row 2 at columns 0 and 1, so z' = z + sh.x*x + sh.y*y, with x and y unchanged.
		if (sh.lengthSquared() == 0) return makeIdentity();
		GLMatrix m = new GLMatrix();
		m.mat[0*4 + 0] = 1;
		m.mat[0*4 + 2] = sh.x;
		m.mat[1*4 + 1] = 1;
		m.mat[1*4 + 2] = sh.y;
		m.mat[2*4 + 2] = 1;
		m.mat[3*4 + 3] = 1;
		return m;
	}
	
	/**
	 * RIGHTHANDED
	 */
	public static GLMatrix makePointingTowards(Vector3f forward, Vector3f up) {
		// Builds an orthonormal basis. d is the unit forward, r = d x up is then normalized, and u
		// = r x d is already unit length because r and d are perpendicular unit vectors. Columns
		// 0, 1 and 2 receive r, u and -d, so the result maps local -z onto forward. up must not be
		// parallel to forward, or r is the zero vector.
		GLMatrix m = new GLMatrix();
		
		Vector3f d = new Vector3f();
		d.normalize(forward);
		Vector3f r = new Vector3f();
		r.cross(d,up);
		r.normalize();
		Vector3f u = new Vector3f();
		u.cross(r,d);
		
		m.mat[0*4 + 0] = r.x; m.mat[0*4 + 1] = r.y; m.mat[0*4 + 2] = r.z; 	m.mat[0*4 + 3] = 0; 
		m.mat[1*4 + 0] = u.x; m.mat[1*4 + 1] = u.y; m.mat[1*4 + 2] = u.z; 	m.mat[1*4 + 3] = 0;
		m.mat[2*4 + 0] = -d.x; m.mat[2*4 + 1] = -d.y; m.mat[2*4 + 2] = -d.z; m.mat[2*4 + 3] = 0;	// Looking down -z
		m.mat[3*4 + 0] =   0; m.mat[3*4 + 1] =   0; m.mat[3*4 + 2] =   0; 	m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	// RIGHTHANDED
	public static GLMatrix makeLookingAt(Vector3f target, Vector3f eye, Vector3f up) {
		// Example: eye (0,0,5), target at the origin and up (0,1,0) give forward (0,0,-5), r =
		// (1,0,0) and u = (0,1,0). The rotation is then identity, and the result is a translation
		// by (0,0,-5), which moves the eye to the origin.
		Vector3f forward = new Vector3f();
		forward.sub(target, eye);
		GLMatrix m = makePointingTowards(forward, up);
		// Transposing turns those columns into rows, which inverts the pure rotation; the eye is then
		// moved to the origin.
		m.transpose();
		m.translateBy(new Vector3f(-eye.x, -eye.y, -eye.z));
		
		return m;
	}
	
	/**
	 * right == left, top == bot or far == near give infinite or NaN entries, since float division
	 * does not throw. The bottom row becomes (0, 0, -1, 0), so w' = -z. With near = 1 and far = 3,
	 * z = -1 maps to -1/1 = -1 and z = -3 maps to 3/3 = 1.
	 */
	public static GLMatrix makeFromFrustrum(float left, float right, float bot, float top, float near, float far) {
		
		GLMatrix m = new GLMatrix();
		
		m.mat[0*4 + 0] = (2*near)/(right - left);
		m.mat[1*4 + 1] = (2*near)/(top - bot);
		m.mat[2*4 + 0] = (right + left)/(right - left);
		m.mat[2*4 + 1] = (top + bot)/(top - bot);
		m.mat[2*4 + 2] = -(far + near)/(far - near);
		m.mat[2*4 + 3] = -1;
		m.mat[3*4 + 2] = -(2*far*near)/(far-near);
		
		return m;
	}
	
	/**
	 * Maps the box onto the -1..1 cube. For example, left -2 and right 2 give mat[0] = 0.5 and
	 * mat[12] = 0. Near 1 and far 3 give mat[10] = -1 and mat[14] = -2, so z = -1 maps to -1 and z
	 * = -3 maps to 1. Equal bounds divide by zero and give infinite or NaN entries.
	 */
	public static GLMatrix makeOrthographic(float left, float right, float bot, float top, float near, float far) {
		
		GLMatrix m = new GLMatrix();
		
		m.mat[0*4 + 0] = 2/(right - left);
		m.mat[1*4 + 1] = 2/(top - bot);
		m.mat[2*4 + 2] = -2/(far - near);
		m.mat[3*4 + 0] = -(right + left)/(right - left);
		m.mat[3*4 + 1] = -(top + bot)/(top - bot);
		m.mat[3*4 + 2] = -(far + near)/(far - near);
		m.mat[3*4 + 3] = 1;
		
		return m;
	}
	
	// approximate the euler angles of rotation from the matrix
	public Vector3f extractRotationYXZ() {
		// Reverses makeRotationYXZ. There mat[9] is -sin x, mat[8] and mat[10] are cos x times sin
		// y and cos y, and mat[1] and mat[5] are cos x times sin z and cos z. So asin and two
		// atan2 calls recover x in [-pi/2, pi/2] and y, z in (-pi, pi], provided cos x > 0.
		Vector3f rot = new Vector3f();
		float m1 = mat[0*4 + 1];
		float m5 = mat[1*4 + 1];
		float m9 = mat[2*4 + 1];
		float m8 = mat[2*4 + 0];
		float m10 = mat[2*4 + 2];
		
		float m4 = mat[1*4 + 0];
		float m0 = mat[0*4 + 0];
		
		// When sin x reaches 1 the matrix depends only on y - z, and at -1 only on y + z. So z
		// stays 0 and y takes the combined angle. Example: at sin x = -1, mat[4] = -sin(y+z) and
		// mat[0] = cos(y+z), so atan2(-m4, m0) gives y + z.
		if (-m9 < 1) {
			if (-m9 > -1) {
				rot.x = (float)Math.asin(-m9);
				rot.y = (float)Math.atan2(m8,m10);
				rot.z = (float)Math.atan2(m1,m5);
			} else {
				rot.x = -(float)Math.PI/2;
				rot.y = (float)Math.atan2(-m4,m0);
			}
		} else {
			rot.x = (float)Math.PI/2;
			rot.y = -(float)Math.atan2(-m4,m0);
		}
		
		return rot;
	}
	
	// approximate the euler angles of rotation from the matrix
	public Vector3f extractRotationZYX() {
		// Reverses makeRotationZYX. There mat[2] is -sin y, mat[6] and mat[10] are cos y times sin
		// x and cos x, and mat[1] and mat[0] are cos y times sin z and cos z.
		Vector3f rot = new Vector3f();
		float m1 = mat[0*4 + 1];
		float m5 = mat[1*4 + 1];
		float m6 = mat[1*4 + 2];
		float m2 = mat[0*4 + 2];
		float m10 = mat[2*4 + 2];
		
		float m4 = mat[1*4 + 0];
		float m0 = mat[0*4 + 0];

		// rot.z stays 0 when |m2| >= 1, where y = ±π/2 and x and z turn about one axis.
		if (-m2 < 1) {
			if (-m2 > -1) {
				rot.y = (float)Math.asin(-m2);
				rot.x = (float)Math.atan2(m6,m10);
				rot.z = (float)Math.atan2(m1,m0);
			} else {
				// At sin y = -1, mat[4] = -sin(x + z) and mat[5] = cos(x + z), so x receives x +
				// z.
				rot.y = -(float)Math.PI/2;
				rot.x = (float)Math.atan2(-m4,m5);
			}
		} else {
			// At sin y = 1, mat[4] = sin(x - z) and mat[5] = cos(x - z), so x receives x - z.
			rot.y = (float)Math.PI/2;
			rot.x = (float)Math.atan2(m4,m5);
		}
		
		return rot;
	}
	
	// quat in x,y,z,w formatted
	/*
	 * so we will check which is the biggest so we dont divide by a very little number
	 */
	public Quat4f extractQuaternion() {
		// Reads the upper 3x3 as a rotation. Example: the quarter turn about z has trace 1, so s =
		// sqrt(2) and w = 0.7071. Then s becomes 0.3536 and z = (mat[1] - mat[4]) * s = (1 - (-1))
		// * 0.3536 = 0.7071, with x = y = 0.
		Quat4f q = new Quat4f();
		float tr = mat[0*4 +0] + mat[1*4 +1] + mat[2*4 +2];
		if (tr > 0) {
			float s = (float)Math.sqrt(tr+1.0f);
			q.w = s * 0.5f;
			s = 0.5f / s;
			q.x = (mat[1*4 +2] - mat[2*4 +1]) * s;	
			q.y = (mat[2*4 +0] - mat[0*4 +2]) * s;
			q.z = (mat[0*4 +1] - mat[1*4 +0]) * s;
		} else {
			// For trace <= 0, imax picks the largest diagonal entry, whose component has the
			// largest root. Each case tries that formula first and falls back to the other two in
			// turn when the root is at most GL_ZERO_TOLERANCE; if all three fail, q stays all zero
			// as constructed. Example: a half turn about x has diagonal (1, -1, -1), so imax = 0,
			// s = sqrt(1 + 2 + 1) = 2, x = 1 and w = y = z = 0.
			int imax = 0;
			if (mat[0*4 +0] > mat[1*4 +1]) {
				if (mat[2*4 +2] > mat[0*4 +0])
					imax = 2;
			} else {
				if (mat[2*4 +2] > mat[1*4 +1])
					imax = 2;
				else
					imax = 1;
			}
			switch (imax) {
			case 0: {
				// x is dominant here: s² = 1 + m00 - m11 - m22 = 4x². The w difference and the two
				// off-diagonal sums are then each divided by 4x through the 0.5/s step.
				float s = (float)Math.sqrt(mat[0*4 +0] - (mat[1*4 +1] + mat[2*4 +2]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.x = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[1*4 +2] - mat[2*4 +1])*s;
					q.y = (mat[0*4 +1] + mat[1*4 +0])*s;
					q.z = (mat[0*4 +2] + mat[2*4 +0])*s;
					break;
				}
				s = (float)Math.sqrt(mat[2*4 +2] - (mat[0*4 +0] + mat[1*4 +1]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.z = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[0*4 +1] - mat[1*4 +0]) * s;
					q.x = (mat[2*4 +0] + mat[0*4 +2]) * s;
					q.y = (mat[2*4 +1] + mat[1*4 +2]) * s;
					break;
				}
				s = (float)Math.sqrt(mat[1*4 +1] - (mat[2*4 +2] + mat[0*4 +0]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.y = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[2*4 +0] - mat[0*4 +2]) * s;
					q.z = (mat[1*4 +2] + mat[2*4 +1]) * s;
					q.x = (mat[1*4 +0] + mat[0*4 +1]) * s;
				}
				break;
			}
			case 1: {
				float s = (float)Math.sqrt(mat[1*4 +1] - (mat[2*4 +2] + mat[0*4 +0]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.y = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[2*4 +0] - mat[0*4 +2]) * s;
					q.z = (mat[1*4 +2] + mat[2*4 +1]) * s;
					q.x = (mat[1*4 +0] + mat[0*4 +1]) * s;
					break;
				}
				s = (float)Math.sqrt(mat[2*4 +2] - (mat[0*4 +0] + mat[1*4 +1]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.z = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[0*4 +1] - mat[1*4 +0]) * s;
					q.x = (mat[2*4 +0] + mat[0*4 +2]) * s;
					q.y = (mat[2*4 +1] + mat[1*4 +2]) * s;
					break;
				}
				s = (float)Math.sqrt(mat[0*4 +0] - (mat[1*4 +1] + mat[2*4 +2]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.x = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[1*4 +2] - mat[2*4 +1])*s;
					q.y = (mat[0*4 +1] + mat[1*4 +0])*s;
					q.z = (mat[0*4 +2] + mat[2*4 +0])*s;
				}
				break;
			}
			case 2: {
				float s = (float)Math.sqrt(mat[2*4 +2] - (mat[0*4 +0] + mat[1*4 +1]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.z = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[0*4 +1] - mat[1*4 +0]) * s;
					q.x = (mat[2*4 +0] + mat[0*4 +2]) * s;
					q.y = (mat[2*4 +1] + mat[1*4 +2]) * s;
					break;
				}
				s = (float)Math.sqrt(mat[0*4 +0] - (mat[1*4 +1] + mat[2*4 +2]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.x = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[1*4 +2] - mat[2*4 +1])*s;
					q.y = (mat[0*4 +1] + mat[1*4 +0])*s;
					q.z = (mat[0*4 +2] + mat[2*4 +0])*s;
					break;
				}
				s = (float)Math.sqrt(mat[1*4 +1] - (mat[2*4 +2] + mat[0*4 +0]) + 1);
				if (s > GL_ZERO_TOLERANCE) {
					q.y = s * 0.5f;
					s = 0.5f/s;
					q.w = (mat[2*4 +0] - mat[0*4 +2]) * s;
					q.z = (mat[1*4 +2] + mat[2*4 +1]) * s;
					q.x = (mat[1*4 +0] + mat[0*4 +1]) * s;
				}
				break;
			}
			default:
				break;
			}
		}
		return q;
	}
	
	// get the directions from this transformation
	public Vector3f extractForwardDirection() {
		// Negated column 2, so for a matrix from makePointingTowards this returns the unit forward
		// that was passed in. The up and right getters return columns 1 and 0 as stored, without
		// normalizing.
		return new Vector3f(-mat[2*4 +0], -mat[2*4 +1], -mat[2*4 +2]);
	}
	public Vector3f extractUpDirection() {
		return new Vector3f(mat[1*4 +0], mat[1*4 +1], mat[1*4 +2]);
	}
	public Vector3f extractRightDirection() {
		return new Vector3f(mat[0*4 +0], mat[0*4 +1], mat[0*4 +2]);
	}
	
	/*****************************************************************
	 * Here starts the basic methods, SET, ADD, SUBTRACT, MULTIPLY .
	 ******************************************************************/	
	// ------------------------------------------------- basic basic operations
	// returns the actual object manipulated 
	public GLMatrix set(float[] matArray) {
		// Reads 16 floats from index 0 in column-major order and clears the flag, even if the data
		// is an identity.
		System.arraycopy(matArray, 0, mat, 0, GLMatrix.MATRIX_SIZE);
		isIdentity = false;
		return this;
	}
	
	public GLMatrix set(float[] matArray, int offset) {
		System.arraycopy(matArray, offset, mat, 0, GLMatrix.MATRIX_SIZE);
		isIdentity = false;
		return this;
	}
	
	/**
	 * Copies values and flag. With m == this it copies onto itself and changes nothing.
	 */
	public GLMatrix set(GLMatrix m) {
		System.arraycopy(m.mat, 0, mat, 0, MATRIX_SIZE);
		isIdentity = m.isIdentity;
		return this;
	}
	
	public GLMatrix add(GLMatrix b) {
		return add(this,b);
	}
	
	/**
	 * Element-wise, so a or b may be this: each entry is read before it is written at the same
	 * index.
	 */
	public GLMatrix add(GLMatrix a, GLMatrix b) {
		for (int i = 0; i < MATRIX_SIZE; i++) 
			mat[i] = a.mat[i] + b.mat[i];
		isIdentity = false;
		return this;			
	}
	
	public GLMatrix sub(GLMatrix b) {
		return sub(this,b);
	}
	
	public GLMatrix sub(GLMatrix a, GLMatrix b) {
		for (int i = 0; i < MATRIX_SIZE; i++)
			mat[i] = a.mat[i] - b.mat[i];
		isIdentity = false;
		return this;			
	}
	
	/**
	 * this = this * b, so b acts first on vectors later passed to transform.
	 */
	public GLMatrix mul(GLMatrix b) {
		return mul(this,b);
	}

	/**
	 * The product a * b is built in a temporary array before set, because a or b may be this, and
	 * writing mat directly would overwrite entries still to be read. Each tmpMat[c*4 + r] is row r
	 * of a dotted with column c of b. An identity-flagged operand reduces the call to a copy of
	 * the other operand, flag included.
	 */
	public GLMatrix mul(GLMatrix a, GLMatrix b) {
		if (a.isIdentity) {
			set(b);
			return this;
		}
		if (b.isIdentity) {
			set(a);
			return this;
		}
        float[] tmpMat = new float[MATRIX_SIZE];
        tmpMat[0*4 +0] = a.mat[0*4 +0] * b.mat[0*4 +0] + a.mat[1*4 +0] * b.mat[0*4 +1] + a.mat[2*4 +0] * b.mat[0*4 +2] + a.mat[3*4 +0] * b.mat[0*4 +3];
        tmpMat[0*4 +1] = a.mat[0*4 +1] * b.mat[0*4 +0] + a.mat[1*4 +1] * b.mat[0*4 +1] + a.mat[2*4 +1] * b.mat[0*4 +2] + a.mat[3*4 +1] * b.mat[0*4 +3];
        tmpMat[0*4 +2] = a.mat[0*4 +2] * b.mat[0*4 +0] + a.mat[1*4 +2] * b.mat[0*4 +1] + a.mat[2*4 +2] * b.mat[0*4 +2] + a.mat[3*4 +2] * b.mat[0*4 +3];
        tmpMat[0*4 +3] = a.mat[0*4 +3] * b.mat[0*4 +0] + a.mat[1*4 +3] * b.mat[0*4 +1] + a.mat[2*4 +3] * b.mat[0*4 +2] + a.mat[3*4 +3] * b.mat[0*4 +3];

        tmpMat[1*4 +0] = a.mat[0*4 +0] * b.mat[1*4 +0] + a.mat[1*4 +0] * b.mat[1*4 +1] + a.mat[2*4 +0] * b.mat[1*4 +2] + a.mat[3*4 +0] * b.mat[1*4 +3];
        tmpMat[1*4 +1] = a.mat[0*4 +1] * b.mat[1*4 +0] + a.mat[1*4 +1] * b.mat[1*4 +1] + a.mat[2*4 +1] * b.mat[1*4 +2] + a.mat[3*4 +1] * b.mat[1*4 +3];
        tmpMat[1*4 +2] = a.mat[0*4 +2] * b.mat[1*4 +0] + a.mat[1*4 +2] * b.mat[1*4 +1] + a.mat[2*4 +2] * b.mat[1*4 +2] + a.mat[3*4 +2] * b.mat[1*4 +3];
        tmpMat[1*4 +3] = a.mat[0*4 +3] * b.mat[1*4 +0] + a.mat[1*4 +3] * b.mat[1*4 +1] + a.mat[2*4 +3] * b.mat[1*4 +2] + a.mat[3*4 +3] * b.mat[1*4 +3];

        tmpMat[2*4 +0] = a.mat[0*4 +0] * b.mat[2*4 +0] + a.mat[1*4 +0] * b.mat[2*4 +1] + a.mat[2*4 +0] * b.mat[2*4 +2] + a.mat[3*4 +0] * b.mat[2*4 +3];
        tmpMat[2*4 +1] = a.mat[0*4 +1] * b.mat[2*4 +0] + a.mat[1*4 +1] * b.mat[2*4 +1] + a.mat[2*4 +1] * b.mat[2*4 +2] + a.mat[3*4 +1] * b.mat[2*4 +3];
        tmpMat[2*4 +2] = a.mat[0*4 +2] * b.mat[2*4 +0] + a.mat[1*4 +2] * b.mat[2*4 +1] + a.mat[2*4 +2] * b.mat[2*4 +2] + a.mat[3*4 +2] * b.mat[2*4 +3];
        tmpMat[2*4 +3] = a.mat[0*4 +3] * b.mat[2*4 +0] + a.mat[1*4 +3] * b.mat[2*4 +1] + a.mat[2*4 +3] * b.mat[2*4 +2] + a.mat[3*4 +3] * b.mat[2*4 +3];

        tmpMat[3*4 +0] = a.mat[0*4 +0] * b.mat[3*4 +0] + a.mat[1*4 +0] * b.mat[3*4 +1] + a.mat[2*4 +0] * b.mat[3*4 +2] + a.mat[3*4 +0] * b.mat[3*4 +3];
        tmpMat[3*4 +1] = a.mat[0*4 +1] * b.mat[3*4 +0] + a.mat[1*4 +1] * b.mat[3*4 +1] + a.mat[2*4 +1] * b.mat[3*4 +2] + a.mat[3*4 +1] * b.mat[3*4 +3];
        tmpMat[3*4 +2] = a.mat[0*4 +2] * b.mat[3*4 +0] + a.mat[1*4 +2] * b.mat[3*4 +1] + a.mat[2*4 +2] * b.mat[3*4 +2] + a.mat[3*4 +2] * b.mat[3*4 +3];
        tmpMat[3*4 +3] = a.mat[0*4 +3] * b.mat[3*4 +0] + a.mat[1*4 +3] * b.mat[3*4 +1] + a.mat[2*4 +3] * b.mat[3*4 +2] + a.mat[3*4 +3] * b.mat[3*4 +3];
        set(tmpMat);
		return this;			
	}
	
	public GLMatrix div(GLMatrix b) {
		return div(this, b);
	}
	
	/**
	 * Gives a * b^-1. b.inverse() returns the zero matrix when b is singular, so the quotient is
	 * then all zero rather than an error.
	 */
	public GLMatrix div(GLMatrix a, GLMatrix b) {
		// inverse then multiply
		return mul(a, b.inverse());
	}
	
	// ------------------------------------------------- scalar as last arguments
	public GLMatrix scale(float s) {
		// Multiplies all 16 entries, including the translation and (3,3), unlike scaleUniformlyBy.
		// For example, s = 2 on an identity makes mat[15] = 2, so transform(Vector4f) then doubles
		// w.
		if (isIdentity && s == 1) return this;
		for (int i = 0; i < MATRIX_SIZE; i++)
			mat[i] = s*mat[i];
		isIdentity = false;
		return this;
	}
	
	/********************************************
	 * Interact with vectors.
	 */
	public Vector2f transform(Vector2f v) {
		// Treats v as (x, y, 0, 1), so column 2 and row 3 are not used. v itself is overwritten
		// and returned.
		v.set(v.x * mat[0*4 +0] + v.y * mat[1*4 +0] + mat[3*4 +0],
				v.x * mat[0*4 +1] + v.y * mat[1*4 +1] + mat[3*4 +1]);
		return v;
	}
	
	public Vector3f transform(Vector3f v) {
		// Treats v as a point with w = 1 and ignores row 3, so no perspective divide happens. The
		// three results are computed from the old components before v.set stores them into v.
		v.set(v.x * mat[0*4 +0] + v.y * mat[1*4 +0] + v.z * mat[2*4 +0] + mat[3*4 +0],
				v.x * mat[0*4 +1] + v.y * mat[1*4 +1] + v.z * mat[2*4 +1] + mat[3*4 +1],
				v.x * mat[0*4 +2] + v.y * mat[1*4 +2] + v.z * mat[2*4 +2] + mat[3*4 +2]);
		return v;
	}
	
	public Vector4f transform(Vector4f v) {
		// Full M * v including row 3, so w' carries a projection's w. v is modified in place.
		v.set(v.x * mat[0*4 +0] + v.y * mat[1*4 +0] + v.z * mat[2*4 +0] + v.w * mat[3*4 +0],
				v.x * mat[0*4 +1] + v.y * mat[1*4 +1] + v.z * mat[2*4 +1] + v.w * mat[3*4 +1],
				v.x * mat[0*4 +2] + v.y * mat[1*4 +2] + v.z * mat[2*4 +2] + v.w * mat[3*4 +2],
				v.x * mat[0*4 +3] + v.y * mat[1*4 +3] + v.z * mat[2*4 +3] + v.w * mat[3*4 +3]);
		return v;
	}
	
	/********************************************************************************************
	 * Linear Algebra methods
	 *******************************************************************************************/
	public GLMatrix transpost() {
		// Transposes a copy, leaving this unchanged.
		GLMatrix m = new GLMatrix(this);
		m.transpose();
		return m;
	}
	
	public GLMatrix inverse() {
		if (isIdentity)
			return new GLMatrix(this);
		// Inversion runs on a copy, so this is never modified. destMat's array only absorbs the
		// matching row operations before set replaces it with the inverted copy. A singular matrix
		// yields the zero matrix rather than an exception.
		float[] src = new float[MATRIX_SIZE];
		System.arraycopy(mat, 0, src, 0, MATRIX_SIZE);
		GLMatrix destMat = makeIdentity();
		if (gaussJordan(src, destMat.mat)) {
			return destMat.set(src);
		}
		return makeZero();
	}
	
	public GLMatrix inverseAffine() {
		if (isIdentity)
			return new GLMatrix(this);
		
		float[] src = new float[MATRIX_SIZE];
		System.arraycopy(mat, 0, src, 0, MATRIX_SIZE);
		GLMatrix destMat = makeIdentity();
		if (gaussJordan(src, destMat.mat)) {
			// Forces the bottom row (indices 3, 7, 11, 15) to 0, 0, 0, 1, which the inverse of an
			// affine matrix already has up to rounding. For an input whose bottom row differs,
			// such as a projection, the result is then not its inverse.
			src[2*4 +3] = src[1*4 +3] = src[0*4 +3] = 0;
			src[3*4 +3] = 1;
			return destMat.set(src);
		}
		return makeZero();
	}
	
	/**
	 * Translation and rotation component.
	 * @return inverse matrix.
	 */
	public GLMatrix inverseRigid() {
		// Requires the upper 3x3 to be a pure rotation and the bottom row to be (0,0,0,1). The
		// rotation is inverted by transposing, and the translation t becomes -R^T t. Example: a
		// quarter turn about z with t = (1,0,0) gives R^T t = (0,-1,0), so the inverse translation
		// is (0,1,0).
		Vector3f trans = new Vector3f(mat[3*4 +0], mat[3*4 +1], mat[3*4 +2]);
		GLMatrix invMat = new GLMatrix(this);
		// The translation is cleared before transposing so it does not land in the bottom row.
		// This also lets transform below apply only R^T.
		invMat.mat[3*4 + 0] = invMat.mat[3*4 + 1] = invMat.mat[3*4 + 2] = 0;
		invMat.transpose();
		trans = invMat.transform(trans);
		trans.negate();
		invMat.mat[3*4 +0] = trans.x;
		invMat.mat[3*4 +1] = trans.y;
		invMat.mat[3*4 +2] = trans.z;
		return invMat;
	}
	
	public GLMatrix transpose() {
		// The identity is symmetric, so it needs no swaps. Otherwise six off-diagonal pairs are
		// swapped in place and the flag is left as it was.
		if (isIdentity) return this;
		float tmp;
		tmp = mat[0*4 +1]; mat[0*4 +1] = mat[1*4 +0]; mat[1*4 +0] = tmp;
		tmp = mat[0*4 +2]; mat[0*4 +2] = mat[2*4 +0]; mat[2*4 +0] = tmp;
		tmp = mat[0*4 +3]; mat[0*4 +3] = mat[3*4 +0]; mat[3*4 +0] = tmp;
		
		tmp = mat[1*4 +2]; mat[1*4 +2] = mat[2*4 +1]; mat[2*4 +1] = tmp;
		tmp = mat[1*4 +3]; mat[1*4 +3] = mat[3*4 +1]; mat[3*4 +1] = tmp;
		
		tmp = mat[2*4 +3]; mat[2*4 +3] = mat[3*4 +2]; mat[3*4 +2] = tmp;
		return this;
	}
	
	/**
	 * In-place form of inverse. On a singular matrix it returns false and leaves this unchanged,
	 * because elimination ran on a copy. The matrix from makeIdentity is only scratch space for
	 * gaussJordan's second array.
	 */
	public boolean invert() {
		if (isIdentity)
			return true;
		float[] src = new float[MATRIX_SIZE];
		System.arraycopy(mat, 0, src, 0, MATRIX_SIZE);
		if (gaussJordan(src, makeIdentity().mat)) {
			set(src,0);
			return true;
		}
		return false;
	}
	
	/**
	 * Same as invert, then the bottom row is reset to 0, 0, 0, 1 as in inverseAffine before the
	 * copy is stored.
	 */
	public boolean invertAffine() {
		if (isIdentity)
			return true;
		float[] src = new float[MATRIX_SIZE];
		System.arraycopy(mat, 0, src, 0, MATRIX_SIZE);	
		if (gaussJordan(src, makeIdentity().mat)) {
			src[2*4 +3] = src[1*4 +3] = src[0*4 +3] = 0;
			src[3*4 +3] = 1;
			set(src,0);
			return true;
		}
		return false;
	}
	
	/**
	 * Translation and rotation component.
	 * @return this Matrix.
	 */
	public GLMatrix invertRigid() {
		// In-place form of inverseRigid, with the same rotation-only requirement. transpose
		// returns early for an identity-flagged matrix, whose translation is zero.
		Vector3f trans = new Vector3f(mat[3*4 +0], mat[3*4 +1], mat[3*4 +2]);
		mat[3*4 + 0] = mat[3*4 + 1] = mat[3*4 + 2] = 0;
		transpose();
		trans = transform(trans);
		trans.negate();
		mat[3*4 +0] = trans.x;
		mat[3*4 +1] = trans.y;
		mat[3*4 +2] = trans.z;
		return this;
	}
	
	/*****************************************************************
	 * Transformations
	 ******************************************************************/
	// ------------------------------------------------- translations
	/**
	 * Translates the matrix in regards of its current orientation.
	 */
	public GLMatrix translateBy(Vector3f v) {
		// translate this matrix by a vector
		mat[3*4 +0] += mat[0*4 +0]*v.x + mat[1*4 +0]*v.y + mat[2*4 +0]*v.z;
		// Together with the line above, column 3 gains the first three columns weighted by v,
		// which equals this * T(v), an offset taken along the matrix's own axes. Example: for
		// makeRotationZ(pi/2), v = (1,0,0) adds column 0, which is (0,1,0), so the translation
		// moves along world y.
		mat[3*4 +1] += mat[0*4 +1]*v.x + mat[1*4 +1]*v.y + mat[2*4 +1]*v.z;
		mat[3*4 +2] += mat[0*4 +2]*v.x + mat[1*4 +2]*v.y + mat[2*4 +2]*v.z;
		mat[3*4 +3] += mat[0*4 +3]*v.x + mat[1*4 +3]*v.y + mat[2*4 +3]*v.z;
		isIdentity = false;
		return this;
	}
	
	public GLMatrix translateByX(float dx) {
		// Adds column 0 times dx to column 3, a move of dx along the matrix's own x axis. The Y
		// and Z forms use columns 1 and 2.
		mat[3*4 +0] += mat[0*4 +0]*dx;
		mat[3*4 +1] += mat[0*4 +1]*dx;
		mat[3*4 +2] += mat[0*4 +2]*dx;
		mat[3*4 +3] += mat[0*4 +3]*dx;	
		isIdentity = false;
		return this;
	}
	
	public GLMatrix translateByY(float dy) {
		mat[3*4 +0] += mat[1*4 +0]*dy;
		mat[3*4 +1] += mat[1*4 +1]*dy;
		mat[3*4 +2] += mat[1*4 +2]*dy;
		mat[3*4 +3] += mat[1*4 +3]*dy;	
		isIdentity = false;
		return this;
	}
	
	public GLMatrix translateByZ(float dz) {
		mat[3*4 +0] += mat[2*4 +0]*dz;
		mat[3*4 +1] += mat[2*4 +1]*dz;
		mat[3*4 +2] += mat[2*4 +2]*dz;
		mat[3*4 +3] += mat[2*4 +3]*dz;	
		isIdentity = false;
		return this;
	}
	
	
	// ------------------------------------------------- rotations
	// Matrix Rotations
	public GLMatrix rotateBy(Vector3f axis, float angle) {
		// Post-multiplies, so the rotation acts in the local frame before the existing transform.
		// A zero angle reaches mul's identity shortcut and only copies this.
		return mul(this, makeRotation(axis, angle));
	}
	
	public GLMatrix rotateByYXZ(Vector3f angles) {
		return mul(this, makeRotationYXZ(angles));
	}
	
	public GLMatrix rotateByZYX(Vector3f angles) {
		return mul(this, makeRotationZYX(angles));
	}
	
	public GLMatrix rotateByX(float angle) {
		return mul(this, makeRotationX(angle));
	}
	
	public GLMatrix rotateByY(float angle) {
		return mul(this, makeRotationY(angle));
	}
	
	public GLMatrix rotateByZ(float angle) {
		return mul(this, makeRotationZ(angle));
	}
	
	public GLMatrix rotateByQuaternion(Quat4f q) {
		return mul(this, makeFromQuaternion(q));
	}
	
	
	// -------------------------------------------- scaling
	public GLMatrix scaleBy(Vector3f scalar) {
        // Multiplies column 0 by scalar.x, column 1 by scalar.y and column 2 by scalar.z, which
        // equals this * S. Column 3, the translation, is untouched.
        mat[0*4 +0] *= scalar.x;
        mat[0*4 +1] *= scalar.x;
        mat[0*4 +2] *= scalar.x;
        mat[0*4 +3] *= scalar.x;

        mat[1*4 +0] *= scalar.y;
        mat[1*4 +1] *= scalar.y;
        mat[1*4 +2] *= scalar.y;
        mat[1*4 +3] *= scalar.y;

        mat[2*4 +0] *= scalar.z;
        mat[2*4 +1] *= scalar.z;
        mat[2*4 +2] *= scalar.z;
        mat[2*4 +3] *= scalar.z;
        isIdentity = false;
        return this;
		
	}
	
	public GLMatrix scaleByX(float s) {
        mat[0*4 +0] *= s;
        mat[0*4 +1] *= s;
        mat[0*4 +2] *= s;
        mat[0*4 +3] *= s;
        isIdentity = false;
        return this;
	}
	public GLMatrix scaleByY(float s) {
        mat[1*4 +0] *= s;
        mat[1*4 +1] *= s;
        mat[1*4 +2] *= s;
        mat[1*4 +3] *= s;
        isIdentity = false;
        return this;
	}
	public GLMatrix scaleByZ(float s) {
        mat[2*4 +0] *= s;
        mat[2*4 +1] *= s;
        mat[2*4 +2] *= s;
        mat[2*4 +3] *= s;
        isIdentity = false;
        return this;
	}
	
	/**
	 * Same as scaleBy with a single factor on columns 0 to 2. scale(float) differs by also scaling
	 * column 3.
	 */
	public GLMatrix scaleUniformlyBy(float scalar) {
        mat[0*4 +0] *= scalar;
        mat[0*4 +1] *= scalar;
        mat[0*4 +2] *= scalar;
        mat[0*4 +3] *= scalar;
    	
        mat[1*4 +0] *= scalar;
        mat[1*4 +1] *= scalar;
        mat[1*4 +2] *= scalar;
        mat[1*4 +3] *= scalar;
    	
        mat[2*4 +0] *= scalar;
        mat[2*4 +1] *= scalar;
        mat[2*4 +2] *= scalar;
        mat[2*4 +3] *= scalar;
        isIdentity = false;
        return this;
	}
	
	// --------------------------------- shear
	public GLMatrix shearOnX(Vector2f shear) {
		return mul(this, makeShearX(shear));
	}
	public GLMatrix shearOnY(Vector2f shear) {
		return mul(this, makeShearY(shear));
	}
	public GLMatrix shearOnZ(Vector2f shear) {
		return mul(this, makeShearZ(shear));
	}
	
	public GLMatrix shearUniformOnX(float shearUniform) {
		// Both shear factors take the same value. A value of 0 yields an identity shear, and mul
		// then just copies this onto itself.
		return mul(this, makeShearX(new Vector2f(shearUniform,shearUniform)));
	}
	public GLMatrix shearUniformOnY(float shearUniform) {
		return mul(this, makeShearY(new Vector2f(shearUniform,shearUniform)));
	}
	public GLMatrix shearUniformOnZ(float shearUniform) {
		return mul(this, makeShearZ(new Vector2f(shearUniform,shearUniform)));
	}
	
	@Override
	public String toString() {
		// Prints mat in storage order, four entries per bracket, so each bracket is one column of
		// the matrix, not a row.
		return "[["+mat[0*4 +0]+","+ mat[0*4 +1] +"," + mat[0*4 +2] + "," + mat[0*4 +3] + "],"  
				+ "[" + mat[1*4 +0] +"," + mat[1*4 +1] + "," + mat[1*4 +2] + "," + mat[1*4 +3] + "]," 
				+ "[" + mat[2*4 +0] +"," + mat[2*4 +1] + "," + mat[2*4 +2] + "," + mat[2*4 +3] + "]," 
				+ "[" + mat[3*4 +0] +"," + mat[3*4 +1] + "," + mat[3*4 +2] + "," + mat[3*4 +3] + "]]";
	}
	
	
	/**************************************************************************************
	 * math tools, Inverse, pivot 
	 **************************************************************************************/
	
	private static float glMatrixGet(float[] mat, int i, int j) {
		// i is the row and j is the column, the same column-major index as mat[c*4 + r].
		return mat[i + 4*j];
	}
	
	private static void glMatrixSet(float[] mat, int i, int j, float value) {
		mat[i + 4*j] = value;
	}
	
	private static void glMatrixSwap(float[] mat, int ia, int ja, int ib, int jb) {
		float tmp = glMatrixGet(mat, ia, ja);
		glMatrixSet(mat, ia, ja, glMatrixGet(mat, ib,jb));
		glMatrixSet(mat, ib, jb, tmp);
	}
	
	// Gauss-Jordan elimination with full pivoting; a is replaced by its inverse
	private static boolean gaussJordan(float[] a, float[] b) {
		int i,j,k;
		int pr = 0,pc = 0,l;
		int n = MATRIX_DIMEN;
		float p;
		// ppr and ppc record each step's pivot row and column for the final unscrambling. powner
		// counts how often each column has been chosen as pivot; 0 means it is still free.
		int[] ppc= new int[n];
		int[] ppr = new int[n];
		int[] powner = new int[n];

		for(l=0; l<n; l++) powner[l]=0;

		for(k=0; k<n; k++)
		{
			p=0.0f;

			// Searches rows not yet pivoted and free columns for the largest magnitude. Because of
			// >=, the last entry wins among ties, and even an all-zero remainder selects an entry,
			// so the zero check below catches singularity.
			for(i=0; i<n; i++)
			{	if(powner[i]==1) continue;
				for(j=0; j<n; j++)
				{	if((powner[j]==0) && (Math.abs(glMatrixGet(a,i,j))>=p))
					{	
						p=Math.abs(glMatrixGet(a,i,j));
						pr=i;
						pc=j;
					}
				}
			}

			powner[pc]++;

			// Swapping rows pr and pc in both a and b moves the pivot onto the diagonal.
			if(pr!=pc)
			{
				for(l=0; l<n; l++)
					glMatrixSwap(a, pr,l,pc,l);
					
				for(l=0; l<n; l++)
					glMatrixSwap(b, pr,l,pc,l);
			}

			ppr[k]=pr; ppc[k]=pc;

			// Only an exact zero pivot counts as singular. A nearly singular matrix continues and
			// yields very large entries.
			if(glMatrixGet(a,pc,pc)==0)
				return false; //Matrix is singular

			// The pivot entry is set to 1 before the row is scaled, so it ends up holding 1/pivot.
			// In this way a is overwritten by its inverse step by step, with no separate output
			// matrix.
			p=1.0f/glMatrixGet(a,pc,pc);
			glMatrixSet(a,pc,pc,1.0f);
			for(j=0; j<n; j++)
				glMatrixSet(a,pc,j, glMatrixGet(a,pc,j) * p);
			for(j=0; j<n; j++)
				glMatrixSet(b,pc,j, glMatrixGet(b,pc,j) * p);

			for(i=0; i<n; i++)
			{	if(i!=pc)
				{	p=glMatrixGet(a,i,pc); glMatrixSet(a,i,pc,0.0f);
					for(j=0; j<n; j++)
						glMatrixSet(a,i,j, glMatrixGet(a,i,j) - glMatrixGet(a,pc,j) * p);
					for(j=0; j<n; j++)
						glMatrixSet(b,i,j, glMatrixGet(b,i,j) - glMatrixGet(b,pc,j) * p);
				}
			}

		}

		// Row swaps of a equal column swaps of its inverse, so they are undone here in reverse
		// step order. b gets no such unscrambling, and the callers in this class do not use its
		// contents.
		for(l=n-1; l>=0; l--)
			if(ppr[l]!=ppc[l])
				for(j=0; j<n; j++)
					glMatrixSwap(a, j,ppr[l],j,ppc[l]);

		return true;
	}
}
