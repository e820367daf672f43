/*
 * Joins the spline editing inherited from Spline with OpenGL drawing. recalculate rebuilds direct
 * buffers for the stroked curve, the normal ticks and the square handle markers, and sizes the
 * shadow and penumbra buffers. Each editing override calls the Spline method first and recalculate
 * after it, so the buffers match the current shape. drawShadow refills the shadow buffers on every
 * call from the light position it is given.
 */
package bezier;

import java.nio.FloatBuffer;

import javax.media.opengl.GL2ES2;

public class GLBezier extends Spline {
	private BezierBuffer bezierBuffer;
	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;
	private FloatBuffer handleBuffer;
	private FloatBuffer frameBuffer;
	private FloatBuffer shadowBuffer;
	private FloatBuffer penumbraBuffer;

	private float[] color;

	private int count; //vertices to draw count
	private int psize; //handle coordinates count

	public GLBezier() {
		// Fourteen floats, seven x, y points, read from offset 0.
		super(new float[] {10f, 10f, 10f, 70f, 50f, 110f, 110f, 110f, 170f, 110f, 210f, 70f, 210f, 10f}, 0, 14);
		smooth[1] = true;
		color = new float[] {1.0f, 0.0f, 0.0f, 1.0f};
		recalculate();
	}

	private void recalculate() {
		count = countPoints();
		// Each curve point yields two vertices of two floats each.
		vertexBuffer = GLBuffer.makeFloatBuffer(count * 4); //4 floats per 2 vertices
		generateVertices(vertexBuffer, 5f);
		normalBuffer = GLBuffer.makeFloatBuffer(count * 4);
		generateNormals(normalBuffer, 10f);
		// psize counts the floats of points read for handles. Each x, y pair becomes a square of
		// two triangles, which is 6 vertices or 12 floats, hence psize * 6 floats in all. Example:
		// psize 14 gives 7 squares and 84 floats.
		psize = size * 6 + 2;
		float handleRadius = 5f;
		float[] handlePoint  = new float[2];
		handleBuffer = GLBuffer.makeFloatBuffer(psize * 6);
		for (int i = 0; i < psize; i += 2) {
			handlePoint[0] = points[i] - handleRadius;
			handlePoint[1] = points[i + 1] - handleRadius;
			handleBuffer.put(handlePoint);
			handlePoint[1] += 2f * handleRadius;
			handleBuffer.put(handlePoint);
			handlePoint[0] += 2f * handleRadius;
			handleBuffer.put(handlePoint);
			handleBuffer.put(handlePoint);
			handlePoint[1] -= 2f * handleRadius;
			handleBuffer.put(handlePoint);
			handlePoint[0] -= 2f * handleRadius;
			handleBuffer.put(handlePoint);
		}
		// Rewound so loadPositions reads from the first square.
		handleBuffer.position(0);
		shadowBuffer = GLBuffer.makeFloatBuffer(count * 4);
		penumbraBuffer = GLBuffer.makeFloatBuffer(count * 6);
	}

	public void draw(GLUniformShader shader) {
		//normals
		shader.setColor(new float[] {0f, 0f, 0f, 1f});
		shader.loadPositions(normalBuffer, 2);
		shader.drawArrays(GL2ES2.GL_LINES, 0, count * 2);
		//curve body
		shader.setColor(color);
		shader.loadPositions(vertexBuffer, 2);
		shader.drawArrays(GL2ES2.GL_TRIANGLE_STRIP, 0, count * 2);
		//handles at the bezier's points
		shader.setColor(new float[] {0f, 1f, 1f, 1f});
		shader.loadPositions(handleBuffer, 2);
		// psize * 3 vertices gives 6 for each of the psize / 2 handles.
		shader.drawArrays(GL2ES2.GL_TRIANGLES, 0, psize * 3);
	}

	public void drawShadow(GLUniformShader shader, float cx, float cy) {
		// The penumbra is drawn as triangles with 3 vertices per curve point, and the shadow as a
		// strip with 2.
		generatePenumbra(penumbraBuffer, cx, cy, 10f, 800f);
		generateShadow(shadowBuffer, cx, cy, 800f);
		shader.setColor(new float[] {0f, 1f, 1f, 1f});
		shader.loadPositions(penumbraBuffer , 2);
		shader.drawArrays(GL2ES2.GL_TRIANGLES, 0, count * 3);
		shader.setColor(new float[] {0f, 0f, 0f, 1f});
		shader.loadPositions(shadowBuffer , 2);
		shader.drawArrays(GL2ES2.GL_TRIANGLE_STRIP, 0, count * 2);
	}

	public int addAnchor(float x, float y) {
		int addAnchor = super.addAnchor(x, y, x, y);
		recalculate();
		return addAnchor;
	}
	public int addAnchor(float x1, float y1, float x2, float y2) {
		int addAnchor = super.addAnchor(x1, y1, x2, y2);
		recalculate();
		return addAnchor;
	}
	public void deleteAnchor(int index) {
		super.deleteAnchor(index);
		recalculate();
	}
	public void insertAnchor(float index) {
		super.insertAnchor(index);
		recalculate();
	}
	public void setAnchor(int index, float x, float y) {
		super.setAnchor(index, x, y);
		recalculate();
	}
	public void setTangent(int index, float x, float y, boolean side) {
		super.setTangent(index, x, y, side);
		recalculate();
	}
}
