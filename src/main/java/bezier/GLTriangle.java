/*
 * Builds an axis-aligned square of four 2D vertices, 2*RADIUS wide and centred on (x, y), and
 * draws it in opaque blue as a triangle strip through a GLColorShader.
 */
package bezier;

import java.nio.FloatBuffer;

import javax.media.opengl.GL2;

public class GLTriangle {

    public float x = 30f, y = 10f;
    private FloatBuffer vertexBuffer = GLBuffer.makeFloatBuffer(4 * 2);
    private FloatBuffer colorsBuffer;
    private static final float RADIUS = 10;

    public GLTriangle() {
        recalculate();
        colorsBuffer = GLBuffer.makeFloatBuffer(4 * 4);
        float[] c = {0, 0, 1, 1};
        for (int i = 0; i < 4; i++) {
            colorsBuffer.put(c);
        }
        colorsBuffer.position(0);
    }

    /**
     * Writes the corners bottom-left, bottom-right, top-left, top-right, the order a strip needs
     * to form two triangles. For the default (30, 10) these are (20,0), (40,0), (20,20), (40,20).
     * Only translate and the constructor rebuild the buffer, so writing x or y directly leaves the
     * drawn square where it was.
     */
    private void recalculate() {
        vertexBuffer.position(0);
        vertexBuffer.put(x - RADIUS);
        vertexBuffer.put(y - RADIUS);
        vertexBuffer.put(x + RADIUS);
        vertexBuffer.put(y - RADIUS);
        vertexBuffer.put(x - RADIUS);
        vertexBuffer.put(y + RADIUS);
        vertexBuffer.put(x + RADIUS);
        vertexBuffer.put(y + RADIUS);
        vertexBuffer.position(0);
    }

    public void translate(float dx, float dy) {
        x += dx;
        y += dy;
        recalculate();
    }

    public void draw(GLColorShader s) {
        s.loadPositions(vertexBuffer, 2);
        s.loadColors(colorsBuffer, 4);
        s.drawArrays(GL2.GL_TRIANGLE_STRIP, 0, 4);
    }
}
