/*
 * Drives a shader program built from the 2DColorShader resources, feeding per-vertex positions and
 * colours as client-side float arrays plus projection and modelview matrix uniforms. load must run
 * first: it links the program through GLShader and looks up the attribute and uniform locations,
 * which stay -1 until then. bind makes the program current and enables both attribute arrays.
 * Matrices and arrays are set after that, drawing goes through the inherited draw methods, and
 * unbind disables the arrays again.
 */
package bezier;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2ES2;

public class GLColorShader extends GLShader {
    /**
     * Attribute locations queried by load; -1 beforehand, and also if the linked program has no
     * active attribute of that name.
     */
    private int position;
    private int srcColor;
    
    private int projection;
    private int modelview;

    public GLColorShader() {
        super("2DColorShader");
        
        position = -1;
        srcColor = -1;
        
        projection = -1;
        modelview = -1;
    }
    
    @Override
    public void load(GL2ES2 gl) throws IOException {
        super.load(gl);
        position = gl.glGetAttribLocation(shaderProgram, "position");
        srcColor = gl.glGetAttribLocation(shaderProgram, "sourceColor");
        
        projection = gl.glGetUniformLocation(shaderProgram, "projection");
        modelview  = gl.glGetUniformLocation(shaderProgram, "modelview");
    }
    
    @Override
    public void bind(GL2ES2 gl) {
        super.bind(gl);
        gl.glEnableVertexAttribArray(position);
        gl.glEnableVertexAttribArray(srcColor);
        gl.glDisable(GLC.CULL_FACE);
        gl.glDisable(GLC.TEXTURE_2D);
        gl.glEnable(GLC.BLEND);
        
        // Clear colour, clear values and depth function are set on every bind and, unlike
        // blending, are not reset by unbind, so they persist for later drawing.
        gl.glClearColor(0.8F, 0.8F, 0.5F, 1.0F);
        gl.glClearStencil(0);
        gl.glClearDepth(1.0);
        gl.glDepthFunc(GLC.LEQUAL);
        gl.glBlendFunc(GLC.ONE, GLC.ONE_MINUS_SRC_ALPHA);
    }
    
    @Override
    public void unbind() {
        gl.glDisableVertexAttribArray(position);
        gl.glDisableVertexAttribArray(srcColor);
        gl.glDisable(GLC.BLEND);
        super.unbind();
    }
    
    public void setProjection(GLMatrix P) {
        assert(active);
        // With transpose false, GL reads the 16 floats of P.mat from offset 0 in column-major
        // order; a uniform call always targets whichever program is current.
        gl.glUniformMatrix4fv(projection, 1, false, P.mat, 0);
    }
    
    public GLMatrix getProjection() {
        assert(active);
        GLMatrix P = GLMatrix.makeZero();
        gl.glGetUniformfv(shaderProgram, projection, P.mat, 0);
        return P;
    }
    
    public void setModelview(GLMatrix M) {
        assert(active);
        gl.glUniformMatrix4fv(modelview, 1, false, M.mat, 0);
    }
    
    public GLMatrix getModelview() {
        assert(active);
        GLMatrix M = GLMatrix.makeZero();
        gl.glGetUniformfv(shaderProgram, modelview, M.mat, 0);
        return M;
    }
    
    public void loadPositions(FloatBuffer positions, int fpv) {
        // fpv is the float count per vertex (1 to 4). Stride 0 means tightly packed data. The
        // buffer is read at draw time.
        gl.glVertexAttribPointer(position, fpv, GLC.FLOAT, false, 0, positions);
    }
    
    public void loadColors(FloatBuffer colors, int fpv) {
        gl.glVertexAttribPointer(srcColor, fpv, GLC.FLOAT, false, 0, colors);
    }
}
