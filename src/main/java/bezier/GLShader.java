/*
 * Compiles a vertex and a fragment shader from classpath resources named by the constructor
 * argument plus .vsh and .fsh, links them into one program and tracks whether it is bound. load
 * must succeed before anything else: it records the GL object that bind checks against and that
 * unbind, unload and the draw methods call through. bind makes the program current and sets
 * active, which the draw methods and subclass uniform setters assert; unbind clears it. unload
 * releases all three GL objects and resets their names to -1.
 */
package bezier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.Scanner;

import javax.media.opengl.GL2ES2;

public class GLShader {
    protected int shaderProgram;
    private int vertexShader;
    private int fragmentShader;

    protected GL2ES2 gl;
    /**
     * Set by bind and cleared by unbind; unload reads it to unbind before deleting.
     */
    protected boolean active;

    private String filename;
    
    public GLShader(String filename) {
        shaderProgram = -1;
        
        vertexShader = -1;
        fragmentShader = -1;
        
        this.filename = filename;
        
        active = false;
        gl = null;
    }
    
    public boolean isActive() { return this.active; }

    public void load(GL2ES2 gl) throws IOException {
        int[] status = new int[1];
        // The log is capped at 1000 bytes; on failure the status array is reused to receive the
        // length of the log actually written.
        int len = 1000;
        byte[] infoLog = new byte[len];
        
        vertexShader = compileShader(gl, GLC.VERTEX_SHADER, filename + ".vsh");
        fragmentShader = compileShader(gl, GLC.FRAGMENT_SHADER, filename + ".fsh");
        
        shaderProgram = gl.glCreateProgram();
        gl.glAttachShader(shaderProgram, vertexShader);
        gl.glAttachShader(shaderProgram, fragmentShader);
        gl.glLinkProgram(shaderProgram);
        gl.glValidateProgram(shaderProgram);
        
        gl.glGetProgramiv(shaderProgram, GL2ES2.GL_VALIDATE_STATUS, status, 0);
        if (status[0] == 0) {
            gl.glGetProgramInfoLog(shaderProgram, len, status, 0, infoLog, 0);
            throw new IOException("Linking of " + filename + " failed.\n" + new String(infoLog, 0, status[0]));
        }
        
        // Stored only after validation succeeds, so a failed load leaves gl null and a later bind
        // throws.
        this.gl = gl;
    }
    
    public void unload() {
        if (active) unbind();
        this.gl.glDetachShader(shaderProgram, vertexShader);
        this.gl.glDetachShader(shaderProgram, fragmentShader);
        this.gl.glDeleteShader(vertexShader);
        this.gl.glDeleteShader(fragmentShader);
        this.gl.glDeleteProgram(shaderProgram);
        
        vertexShader = -1;
        fragmentShader = -1;
        shaderProgram = -1;
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            // Only a loaded program is deleted, and only where its context is current: the
            // finalizer thread normally has none, and GL frees the objects with the context.
            if (gl != null && shaderProgram != -1 && gl.getContext().isCurrent()) unload();
        } finally {
            super.finalize();
        }
    }
    
    public void bind(GL2ES2 gl) {
        // Compares object identity with the GL given to load, so a different GL object throws even
        // for the same context.
        if (this.gl != gl) throw new IllegalStateException(this.gl + " != " + gl);
        if (shaderProgram == -1) throw new IllegalStateException("shaderProgram == -1");
        gl.glUseProgram(shaderProgram);
        active = true;
    }
    
    public void unbind() {
        // Uses the GL stored by load; before load it is null and this throws NullPointerException.
        active = false;
        gl.glUseProgram(0);
    }
    
    public void drawArrays(int mode, int first, int count) {
        assert(active);
        gl.glDrawArrays(mode, first, count);
    }
    public void drawElements(int mode, int count, int indexType, Buffer indices) {
        assert(active);
        gl.glDrawElements(mode, count, indexType, indices);
    }

    private int compileShader(GL2ES2 gl, int shaderType, String filename) throws IOException {
        final int shader = gl.glCreateShader(shaderType);
        int[] status = new int[1];
        int len = 1000;
        byte[] infoLog = new byte[len];

        String source = readFile(filename);
        gl.glShaderSource(shader, 1, new String[]{source}, null, 0);

        gl.glCompileShader(shader);
        gl.glGetShaderiv(shader, GLC.COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            gl.glGetShaderInfoLog(shader, len, status, 0, infoLog, 0);
            throw new IOException("Compilation of " + filename + " failed.\n\t" + new String(infoLog, 0, status[0]));
        }

        return shader;
    }
    
    private String readFile(String filename) throws IOException {
        // The name is relative, so it resolves against the package of the runtime class, e.g.
        // bezier/2DColorShader.vsh for GLColorShader.
        InputStream in = this.getClass().getResourceAsStream(filename);
        if (in == null) throw new IOException("Could not locate " + filename);
        StringBuffer content = new StringBuffer();
        Scanner sc = new Scanner(in);
        try {
            while (sc.hasNextLine()) {
                // Each line is re-terminated with a newline so the GLSL source keeps its line
                // structure; Scanner decodes with the platform default charset.
                content.append(sc.nextLine() + "\n");
            }
        } finally {
            sc.close();
        }
        
        return content.toString();
    }
}
