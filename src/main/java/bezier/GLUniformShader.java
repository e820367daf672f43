/*
 * Wraps a GLSL program that fills 2D geometry with a single colour passed as a uniform. load
 * resolves the position attribute and the colour and matrix uniforms. bind looks them up again
 * after the superclass bind, enables the position array and sets fixed render state. unbind turns
 * off the array and blending before the superclass teardown. Matrix and colour accessors assert
 * that the shader is active and work directly on the program's uniforms.
 */
package bezier;

import java.awt.Color;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES2;

public class GLUniformShader extends GLShader {

    // attributes
    private int position = -1;
    // uniforms, etc
    private int theColor = -1, projection = -1, modelview = -1;

    public GLUniformShader() {
        super("2DUniformShader");
    }

    @Override
    public void load(GL2ES2 gl) throws IOException {
        super.load(gl);
        position = gl.glGetAttribLocation(shaderProgram, "position");
        theColor = gl.glGetUniformLocation(shaderProgram, "color");
        projection = gl.glGetUniformLocation(shaderProgram, "projection");
        modelview = gl.glGetUniformLocation(shaderProgram, "modelview");
    }

    @Override
    public void bind(GL2ES2 gl) {
        super.bind(gl);
        // The lookup repeats on every bind, replacing the values found in load with fresh ones
        // from the same shaderProgram.
        position = gl.glGetAttribLocation(shaderProgram, "position");
        theColor = gl.glGetUniformLocation(shaderProgram, "color");
        projection = gl.glGetUniformLocation(shaderProgram, "projection");
        modelview = gl.glGetUniformLocation(shaderProgram, "modelview");
        gl.glEnableVertexAttribArray(position);
        // Culling and texturing are turned off so that shapes show regardless of winding and no
        // texture is applied.
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glEnable(GL2.GL_BLEND);
        // The clear values only affect later glClear calls, and the depth function only matters
        // where depth testing is enabled.
        gl.glClearColor(0.8f, 0.8f, 0.5f, 1.0f);
        gl.glClearStencil(0);
        gl.glClearDepth(1.0);
        gl.glDepthFunc(GL2.GL_LEQUAL);
        // The source is added unscaled and the destination is scaled by one minus the source
        // alpha, which fits colours already multiplied by their alpha.
        gl.glBlendFunc(GL2.GL_ONE, GL2.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void unbind() {
        gl.glDisableVertexAttribArray(position);
        // Only blending is undone here, so the culling, clear and depth settings from bind stay in
        // effect.
        gl.glDisable(GL2.GL_BLEND);
        super.unbind();
    }

    public void setProjection(GLMatrix pr) {
        assert (active);
        gl.glUniformMatrix4fv(projection, 1, false, pr.mat, 0);
    }

    public GLMatrix getProjection() {
        assert (active);
        GLMatrix pr = GLMatrix.makeZero();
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

    public void setColor(Color c) {
        // getRGBComponents fills the array with red, green, blue and alpha as floats from 0 to 1.
        setColor(c.getRGBComponents(new float[4]));
    }

    public void setColor(float[] f) {
        assert (active);
        // Uses the first four entries of f as RGBA, so the array must hold at least four.
        gl.glUniform4fv(theColor, 1, f, 0);
    }

    public float[] getColor() {
        assert (active);
        float[] f = new float[4];
        // Reads the colour back from the program instead of keeping a copy.
        gl.glGetUniformfv(shaderProgram, theColor, f, 0);
        return f;
    }

    public void loadPositions(FloatBuffer buf, int fpv) {
        gl.glVertexAttribPointer(position, fpv, GL2.GL_FLOAT, false, 0, buf);
    }
}
