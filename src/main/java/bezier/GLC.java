/*
 * Gives the GL2ES2 enum values shorter names under one class, so shader and texture code can write
 * GLC.TEXTURE_2D and similar instead of the GL2ES2 names. Each field simply copies the matching
 * GL2ES2 value; the class has no state and nothing to call.
 */
package bezier;

import javax.media.opengl.GL2ES2;

/**
 * Short names for the GL enums that the shader and texture classes use.
 */
public class GLC {
    public static final int VERTEX_SHADER = GL2ES2.GL_VERTEX_SHADER;
    public static final int FRAGMENT_SHADER = GL2ES2.GL_FRAGMENT_SHADER;
    public static final int COMPILE_STATUS = GL2ES2.GL_COMPILE_STATUS;
    /**
     * Capability and depth-test values, passed to enable, disable or depth-function calls rather
     * than used as data.
     */
    public static final int CULL_FACE = GL2ES2.GL_CULL_FACE;
    public static final int TEXTURE_2D = GL2ES2.GL_TEXTURE_2D;
    public static final int BLEND = GL2ES2.GL_BLEND;
    public static final int LEQUAL = GL2ES2.GL_LEQUAL;
    /**
     * ONE with ONE_MINUS_SRC_ALPHA is the standard blend pair for colours already multiplied by
     * their alpha, the form the texture tests expect pixels to be stored in.
     */
    public static final int ONE = GL2ES2.GL_ONE;
    public static final int ONE_MINUS_SRC_ALPHA = GL2ES2.GL_ONE_MINUS_SRC_ALPHA;
    public static final int FLOAT = GL2ES2.GL_FLOAT;
    /**
     * Texture parameter names and their values: filters, pixel format and type, and the
     * edge-clamping wrap mode.
     */
    public static final int TEXTURE_MAG_FILTER = GL2ES2.GL_TEXTURE_MAG_FILTER;
    public static final int TEXTURE_MIN_FILTER = GL2ES2.GL_TEXTURE_MIN_FILTER;
    public static final int LINEAR = GL2ES2.GL_LINEAR;
    public static final int NEAREST = GL2ES2.GL_NEAREST;
    public static final int RGBA = GL2ES2.GL_RGBA;
    public static final int UNSIGNED_BYTE = GL2ES2.GL_UNSIGNED_BYTE;
    public static final int TEXTURE_WRAP_S = GL2ES2.GL_TEXTURE_WRAP_S;
    public static final int TEXTURE_WRAP_T = GL2ES2.GL_TEXTURE_WRAP_T;
    public static final int CLAMP_TO_EDGE = GL2ES2.GL_CLAMP_TO_EDGE;
}
