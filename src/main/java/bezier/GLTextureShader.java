/*
 * Wraps a GLSL program that draws 2D geometry with per-vertex colours and a 2D texture. After the
 * superclass load, load resolves three vertex attributes and three uniforms in the linked program.
 * bind enables those attribute arrays and texturing, and unbind reverses this before handing over
 * to the superclass. The matrix and texture accessors assert that the shader is active, so call
 * them between bind and unbind. The load methods point each attribute at a client-side float
 * buffer before a draw.
 */
package bezier;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES2;

public class GLTextureShader extends GLShader {

    // attributes
    private int position = -1, srcColor = -1, texCoord = -1;

    // uniforms, etc
    private int projection = -1, modelview = -1, sampler;
    /**
     * Holds only the texture last passed to setTexture, so getTexture returns it without asking
     * GL.
     */
    private GLTexture texture;

    public GLTextureShader() {
        super("2DTextureShader");
    }

    @Override
    public void load(GL2ES2 gl) throws IOException {
        super.load(gl);
        // lookup positions
        position = gl.glGetAttribLocation(shaderProgram, "position");
        // Each attribute location is -1 when the name is not an active attribute of the linked
        // program.
        srcColor = gl.glGetAttribLocation(shaderProgram, "sourceColor");
        texCoord = gl.glGetAttribLocation(shaderProgram, "texCoordIn");

        // Uniform locations are looked up once here, and the setters below write to these slots.
        projection = gl.glGetUniformLocation(shaderProgram, "projection");
        modelview = gl.glGetUniformLocation(shaderProgram, "modelview");
        sampler = gl.glGetUniformLocation(shaderProgram, "texture");
    }

    @Override
    public void bind(GL2ES2 gl) {
        super.bind(gl);
        // Enabled at bind so that draws read per-vertex data from the pointers set by the load
        // methods instead of constant attribute values.
        gl.glEnableVertexAttribArray(position);
        gl.glEnableVertexAttribArray(srcColor);
        gl.glEnableVertexAttribArray(texCoord);

        // Switched off again in unbind, so bind and unbind must be called in pairs.
        gl.glEnable(GL2.GL_TEXTURE_2D);

    }

    @Override
    public void unbind() {
        // Undoes bind in the same steps and leaves the superclass teardown for last.
        gl.glDisableVertexAttribArray(position);
        gl.glDisableVertexAttribArray(srcColor);
        gl.glDisableVertexAttribArray(texCoord);

        gl.glDisable(GL2.GL_TEXTURE_2D);
        super.unbind();
    }

    public void setProjection(GLMatrix pr) {
        assert (active);
        // Sends one 4x4 matrix with transpose false, so pr.mat must hold 16 floats in column-major
        // order.
        gl.glUniformMatrix4fv(projection, 1, false, pr.mat, 0);
    }

    public GLMatrix getProjection() {
        assert (active);
        GLMatrix pr = GLMatrix.makeZero();
        // The zero matrix is fully overwritten by the 16 floats read back from the program.
        gl.glGetUniformfv(shaderProgram, projection, pr.mat, 0);
        return pr;
    }

    public void setModelview(GLMatrix md) {
        assert (active);
        gl.glUniformMatrix4fv(modelview, 1, false, md.mat, 0);
    }

    public GLMatrix getModelview() {
        assert (active);
        GLMatrix md = GLMatrix.makeZero();
        gl.glGetUniformfv(shaderProgram, modelview, md.mat, 0);
        return md;
    }

    public void setTexture(GLTexture t) {
        assert (active);
        this.texture = t;
        // Unit 0 is selected before binding, so the texture goes to the unit that the sampler
        // uniform is then told to read.
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, t.getCache(gl));
        gl.glUniform1i(sampler, 0);
    }

    public GLTexture getTexture() {
        assert (active);
        return texture;
    }

    public void loadPositions(FloatBuffer buf, int fpv) {
        // A stride of 0 means the buffer is tightly packed with fpv floats per vertex, and GL
        // accepts only 1 to 4 per attribute.
        gl.glVertexAttribPointer(position, fpv, GL2.GL_FLOAT, false, 0, buf);
    }

    public void loadColors(FloatBuffer buf, int fpv) {
        gl.glVertexAttribPointer(srcColor, fpv, GL2.GL_FLOAT, false, 0, buf);
    }

    public void loadTexCoords(FloatBuffer buf, int fpv) {
        gl.glVertexAttribPointer(texCoord, fpv, GL2.GL_FLOAT, false, 0, buf);
    }
}
