/*
 * Flattens cubic Bezier segments into a polyline by splitting each segment at its midpoint over
 * and over. For each sample it keeps the position, the derivative and the curve parameter, in
 * three parallel arrays filled up to size. set or add runs process on one segment of eight floats
 * (anchor, control, control, anchor), then appends the end anchor, so samples run in order from
 * parameter 0 to 1. The place methods copy those samples into FloatBuffers as stroke vertices,
 * blended colors or normal ticks, and closest snaps a point to the nearest sample.
 */
package bezier;

import java.nio.FloatBuffer;

import javax.vecmath.Vector2f;

public class BezierBuffer {
	public static final int CRITERION_FLAT = 0;
	public static final int CRITERION_DISTANCE = 1;
	public static final int CRITERION_SPACING = 2;

	private static final float PARALLEL_TRESHOLD = 0.1f;

	private float tolerance = 0.1f;
	public float getTolerance() {
		return tolerance;
	}

	public void setTolerance(float tolerance) {
		this.tolerance = tolerance;
	}

	private int criterion = CRITERION_DISTANCE;
	public int getCriterion() {
		return criterion;
	}

	public void setCriterion(int criterion) {
		this.criterion = criterion;
	}

	private int depth = 8;
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	private int size = 0;
	//x, y, x, y, ...
	private float[] points;
	//tangent at each point
	private float[] tangts;

	//curve parameter of each point, 0 at the left anchor of the segment, 1 at the right anchor
	private float[] params;
	public int getSize() {
		return size;
	}

	public BezierBuffer(int depth) {
		this.depth = depth;
		// Splitting down to depth gives at most 2^depth pieces, each emitting one sample, plus the
		// end anchor that add appends; 1 << (depth + 1) leaves room for both. Example: depth 8
		// gives 512 slots for up to 257 samples.
		int capacity = 1 << (depth + 1);
		points = new float[2 * capacity];
		tangts = new float[2 * capacity];
		params = new float[capacity];
		size = 0;
	}

	public BezierBuffer() {
		this(8);
	}

	public void set(final float[] coords, final int offset) {
		size = 0;
		add(coords, offset);
	}

	/**
	 * Appends after any existing samples, and the parameters of each call again run from 0 to 1.
	 */
	public void add(final float[] coords, final int offset) {
		float[] curve = new float[8];
		System.arraycopy(coords, offset, curve, 0, 8);
		process(curve, 0, 0f);
		points[2 * size] = coords[6 + offset];
		points[2 * size + 1] = coords[7 + offset];
		// At the end anchor the cubic's derivative is 3 times the vector from the last control
		// point to the anchor.
		tangts[2 * size] = 3f * (coords[6 + offset] - coords[4 + offset]);
		tangts[2 * size + 1] = 3f * (coords[7 + offset] - coords[5 + offset]);
		params[size] = 1f;
		size++;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Static scratch vectors shared by every method and every instance, so each use overwrites
	 * what the previous one left.
	 */
	private static Vector2f vect0 = new Vector2f();
	private static Vector2f vect1 = new Vector2f();
	private static Vector2f norm0 = new Vector2f();
	private static Vector2f norm1 = new Vector2f();

	/**
	 * Emits the left anchor of curve when it counts as flat. Otherwise it splits at t = 0.5 and
	 * handles the left half before the right, so samples come out in increasing parameter order.
	 * param is the parameter of curve's left anchor within the whole segment.
	 */
	private void process(final float[] curve, final int level, final float param) {
		// Reaching depth stops the splitting whatever the criterion; a criterion value other than
		// the three constants splits down to depth every time.
		boolean flat = (level >= depth);
		if (!flat && criterion == CRITERION_SPACING) {
			// Spacing criterion: stop when the chord between the two anchors is shorter than
			// tolerance.
			vect0.set(curve[6] - curve[0], curve[7] - curve[1]);
			flat = vect0.length() < tolerance;
		}
		else if (!flat && (criterion == CRITERION_DISTANCE || criterion == CRITERION_FLAT)) {
			// The distance criterion compares offsets with tolerance in absolute units, while flat
			// scales tolerance by the chord length. Example: tolerance 0.1 and chord 50 allow
			// offsets up to 5.
			float scale = 1f;
			if (criterion == CRITERION_FLAT) {
				vect0.set(curve[6] - curve[0], curve[7] - curve[1]);
				scale = vect0.length();
			}
			//first control point
			vect0.set(curve[6] - curve[0], curve[7] - curve[1]);
			// Removing from the chord its projection on the direction toward the control point
			// leaves the far anchor's distance from the line along that direction. A control point
			// lying on its anchor makes normalize yield NaN, the comparison fails, and splitting
			// goes on to depth.
			norm0.set(curve[2] - curve[0], curve[3] - curve[1]);
			norm0.normalize();
			float dot = vect0.dot(norm0);
			norm0.scale(dot);
			vect0.sub(norm0);
			boolean aflat = vect0.length() < tolerance * scale;
			//second control point
			vect0.set(curve[0] - curve[6], curve[1] - curve[7]);
			norm0.set(curve[4] - curve[6], curve[5] - curve[7]);
			norm0.normalize();
			dot = vect0.dot(norm0);
			norm0.scale(dot);
			vect0.sub(norm0);
			// The piece is flat only when both end directions lie within tolerance of the chord.
			flat = aflat && vect0.length() < tolerance * scale;
		}
		if (flat) {
			points[2 * size] = curve[0];
			points[2 * size + 1] = curve[1];
			// Derivative at the piece's start, taken with respect to the piece's own parameter.
			tangts[2 * size] = 3f * (curve[2] - curve[0]);
			tangts[2 * size + 1] = 3f * (curve[3] - curve[1]);
			params[size] = param;
			size++;
		}
		else {
			float[] left = new float[curve.length];
			float[] right = new float[curve.length];
			// De Casteljau split: mx, my is the midpoint of the two control points, and
			// right[0..1] is the curve point at t = 0.5 that both halves share.
			float t = 0.5f;
			float mx = (1.0f - t) * curve[2] + t * curve[4];
			float my = (1.0f - t) * curve[3] + t * curve[5];
			left[0] = curve[0];
			left[1] = curve[1];
			left[2] = (1.0f - t) * curve[0] + t * curve[2];
			left[3] = (1.0f - t) * curve[1] + t * curve[3];
			left[4] = (1.0f - t) * left[2] + t * mx;
			left[5] = (1.0f - t) * left[3] + t * my;
			right[7] = curve[7];
			right[6] = curve[6];
			right[5] = (1.0f - t) * curve[5] + t * curve[7];
			right[4] = (1.0f - t) * curve[4] + t * curve[6];
			right[3] = (1.0f - t) * my + t * right[5];
			right[2] = (1.0f - t) * mx + t * right[4];
			right[1] = (1.0f - t) * left[5] + t * right[3];
			right[0] = (1.0f - t) * left[4] + t * right[2];
			left[6] = right[0];
			left[7] = right[1];
			process(left, level + 1, param);
			// The right half starts halfway through this piece, whose parameter width is 1 /
			// 2^level. Example: at level 0 it starts at 0.5, and at level 1 the offset is 0.25.
			process(right, level + 1, param + (1f / (1 << (level + 1))));
		}
	}

	/**
	 * Returns the parameter of the nearest sample within distance 10 of coords and overwrites
	 * coords with that sample. If none is that close it returns -1 and leaves coords alone.
	 * Because the test is strict, a tie keeps the earlier sample.
	 */
	public float closest(float[] coords) {
		float result = -1f;
		float treshold = 10f;
		float rx = 0f;
		float ry = 0f;
		for (int i = 0; i < size; i++) {
			float param = params[i];
			vect0.set(coords[0] - points[2 * i], coords[1] - points[2 * i + 1]);
			if (vect0.length() < treshold) {
				treshold = vect0.length();
				result = param;
				rx = points[2 * i];
				ry = points[2 * i + 1];
			}
		}
		if (result >= 0.0f) {
			coords[0] = rx;
			coords[1] = ry;
		}
		return result;
	}

	public int placePoints(FloatBuffer buffer) {
		buffer.put(points);
		return size;
	}

	/**
	 * Writes two vertices per sample, offset by half the width on either side, in the order a
	 * triangle strip needs. Fewer than two samples write nothing and return 0.
	 */
	public int placeVertices(FloatBuffer buffer, float width) {
		if (size < 2) {
			return 0;
		}
		// The first pair uses the perpendicular of the first polyline edge.
		norm0.set(points[2] - points[0], points[3] - points[1]);
		norm0.set(-norm0.y, norm0.x);
		norm0.normalize();
		norm0.scale(width / 2.0f);
		System.out.println("0:" + points[0] + "," + points[1]);
		buffer.put(points[0] + norm0.x);
		buffer.put(points[1] + norm0.y);
		buffer.put(points[0] - norm0.x);
		buffer.put(points[1] - norm0.y);
		System.out.println("X "+size);
		for (int i = 1; i < size; i++) {
			norm1.set(norm0);
			if (i < size - 1) {
				vect0.set(points[2 * i - 2] - points[2 * i], points[2 * i - 1] - points[2 * i + 1]);
				vect0.normalize();
				vect1.set(points[2 * i + 2] - points[2 * i], points[2 * i + 3] - points[2 * i + 1]);
				vect1.normalize();
				// Adding the unit vectors toward the previous and next samples gives the bisector
				// of the corner.
				norm0.add(vect0, vect1);
				// On a nearly straight run the two unit vectors almost cancel, so the
				// perpendicular of the next edge is used instead.
				if (norm0.length() < PARALLEL_TRESHOLD) {
					norm0.set(-vect1.y, vect1.x);
				}
			}
			else {
				norm0.set(points[2 * i] - points[2 * i - 2], points[2 * i + 1] - points[2 * i - 1]);
				norm0.set(-norm0.y, norm0.x);
			}
			norm0.normalize();
			norm0.scale(width / 2.0f);
			// The bisector may point to either side; flipping it to agree with the previous normal
			// keeps the + and - vertices on the same sides, so the strip does not twist.
			if (norm1.dot(norm0) < 0.0f) {
				norm0.scale(-1.0f);
			}
			System.out.println(i+":" + points[2 * i] + "," + points[2 * i + 1]);
			buffer.put(points[2 * i] + norm0.x);
			buffer.put(points[2 * i + 1] + norm0.y);
			buffer.put(points[2 * i] - norm0.x);
			buffer.put(points[2 * i + 1] - norm0.y);
		}
		return size;
	}

	/**
	 * colors holds a start color and then an end color, 4 channels each. When mirrored it holds
	 * two start colors and then two end colors, and each sample writes one color per side.
	 */
	public int placeColors(FloatBuffer buffer, float[] colors, boolean mirrored) {
		int channels = 4;
		float[] blended = new float[channels];
		int secondOffset = channels;
		if (mirrored) {
			secondOffset = 2 * channels;
		}
		for (int anchor = 0; anchor < size; anchor++) {
			for (int c = 0; c < blended.length; c++) {	
				// Linear in the sample parameter: at 0.25 the result is 0.75 of the start color
				// plus 0.25 of the end color.
				blended[c] = (1f - params[anchor]) * colors[c] + params[anchor] * colors[secondOffset + c];
			}
			buffer.put(blended);
			if (mirrored) {
				for (int c = 0; c < blended.length; c++) {	
					blended[c] = (1f - params[anchor]) * colors[c + channels] + 
						params[anchor] * colors[secondOffset + c + channels];
				}
				buffer.put(blended);
			}
		}
		return size;
	}

	/**
	 * Writes a line from each sample to a point length away along the tangent turned 90 degrees
	 * counterclockwise, 4 floats per sample.
	 */
	public int placeNormals(FloatBuffer buffer, float length) {
		for (int i = 0; i < size; i++) {
			vect0.set(tangts[2 * i], tangts[2 * i + 1]);
			vect0.normalize();
			vect0.scale(length);
			buffer.put(points[2 * i]);
			buffer.put(points[2 * i + 1]);
			buffer.put(points[2 * i] - vect0.y);
			buffer.put(points[2 * i + 1] + vect0.x);
		}
		return size;
	}
}
