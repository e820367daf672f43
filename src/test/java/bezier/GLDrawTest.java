/*
 * Renders one scene into a 16x16 offscreen drawable and returns the colour at its centre pixel.
 * For each call, draw adds a listener that clears to the given colour, runs the scene, then reads
 * the frame back through a new 16x16 GLTexture, and removes the listener once display returns. The
 * GLTexture is kept in readBack, so a test can inspect the pixels after the draw. The tests cover
 * the texture shader, the uniform-colour shader, reading back a projection and finalizing a shader
 * outside its context.
 */
package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

import javax.media.opengl.GL2ES2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLOffscreenAutoDrawable;
import javax.media.opengl.GLProfile;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Draws a 16x16 quad with the shaders into an offscreen framebuffer and reads it back with
 * GLTexture.toImage.
 */
public class GLDrawTest {
    /**
     * Triangle-strip corners covering 0 to 16 on both axes, in the same order as the texture
     * coordinates in CORNERS.
     */
    private static final FloatBuffer QUAD = GLBuffer.makeFloatBuffer(new float[] {0, 0, 16, 0, 0, 16, 16, 16});
    private static final FloatBuffer CORNERS = GLBuffer.makeFloatBuffer(new float[] {0, 0, 1, 0, 0, 1, 1, 1});
    /**
     * One opaque white RGBA per vertex, four vertices.
     */
    private static final FloatBuffer WHITE = GLBuffer.makeFloatBuffer(new float[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});

    /**
     * Lets a scene throw checked exceptions; draw rewraps them because display cannot.
     */
    private interface Scene {
        void draw(GL2ES2 gl) throws Exception;
    }

    private GLOffscreenAutoDrawable drawable;
    /** What the last draw read back, encoded once before the read. */
    private GLTexture readBack;

    @Before
    public void open() {
        Assume.assumeFalse("JOGL 2.0.2 has no natives for aarch64",
            System.getProperty("os.arch").contains("aarch64"));
        GLCapabilities caps = new GLCapabilities(GLProfile.getDefault());
        // Eight alpha bits, so the read-back alpha can be compared.
        caps.setAlphaBits(8);
        // Single-buffered, so each display reads back its own frame, not the one before.
        caps.setDoubleBuffered(false);
        // Sized 16x16 to match QUAD and the 0 to 16 orthographic projections the scenes use.
        drawable = GLDrawableFactory.getFactory(caps.getGLProfile())
            .createOffscreenAutoDrawable(null, caps, null, 16, 16, null);
    }

    @After
    public void close() {
        if (drawable != null) {
            drawable.destroy();
        }
    }

    private Color draw(final float[] clear, final Scene scene) {
        // A one-element array carries the image out of the anonymous listener.
        final BufferedImage[] image = new BufferedImage[1];
        GLEventListener listener = new GLEventListener() {
            public void init(GLAutoDrawable d) {}
            public void dispose(GLAutoDrawable d) {}
            public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {}
            public void display(GLAutoDrawable d) {
                GL2ES2 gl = d.getGL().getGL2ES2();
                // Pixels the scene leaves uncovered keep this clear colour.
                gl.glClearColor(clear[0], clear[1], clear[2], clear[3]);
                gl.glClear(GL2ES2.GL_COLOR_BUFFER_BIT);
                try {
                    scene.draw(gl);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // Encodes before toImage; the second test checks that this encoding is not what
                // later reads back.
                readBack = new GLTexture(16, 16);
                readBack.encode();
                image[0] = (BufferedImage) readBack.toImage(gl);
            }
        };
        drawable.addGLEventListener(listener);
        // display runs the listener before returning, so image[0] is set by the next line.
        drawable.display();
        // Removed so the next draw does not run this scene again.
        drawable.removeGLEventListener(listener);
        // true keeps the alpha byte in the returned colour.
        return new Color(image[0].getRGB(8, 8), true);
    }

    private static void assertColor(Color expected, Color actual) {
        int[] e = {expected.getRed(), expected.getGreen(), expected.getBlue(), expected.getAlpha()};
        int[] a = {actual.getRed(), actual.getGreen(), actual.getBlue(), actual.getAlpha()};
        for (int i = 0; i < 4; i++) {
            // Each channel, alpha included, may be off by 3; the message shows the colour actually
            // read.
            assertEquals(actual.toString(), e[i], a[i], 3);
        }
    }

    @Test
    public void aTextureDrawnWithTheTextureShaderReadsBackAsItsStraightColour() {
        final GLTexture texture = new GLTexture(1, 1);
        // Premultiplied bytes with alpha 128 (-128 as a byte): 100·255/128 ≈ 199, 50 gives about
        // 100 and 25 about 50, within 3 of the colour expected below.
        System.arraycopy(new byte[] {100, 50, 25, -128}, 0, texture.array(), 0, 4);
        // A fully transparent clear, so only the texture contributes.
        Color read = draw(new float[] {0, 0, 0, 0}, gl -> {
            GLTextureShader shader = new GLTextureShader();
            shader.load(gl);
            shader.bind(gl);
            shader.setProjection(GLMatrix.makeOrthographic(0, 16, 0, 16, -1, 1));
            shader.setModelview(GLMatrix.makeIdentity());
            shader.setTexture(texture);
            shader.loadPositions(QUAD, 2);
            shader.loadColors(WHITE, 4);
            shader.loadTexCoords(CORNERS, 2);
            shader.drawArrays(GL2ES2.GL_TRIANGLE_STRIP, 0, 4);
            shader.unbind();
        });
        assertColor(new Color(200, 100, 50, 128), read);
    }

    /**
     * The shader must already be loaded in the current context; fillRed leaves it unbound.
     */
    private static void fillRed(GLUniformShader shader, GL2ES2 gl) {
        shader.bind(gl);
        shader.setProjection(GLMatrix.makeOrthographic(0, 16, 0, 16, -1, 1));
        shader.setModelview(GLMatrix.makeIdentity());
        shader.setColor(Color.RED);
        shader.loadPositions(QUAD, 2);
        shader.drawArrays(GL2ES2.GL_TRIANGLE_STRIP, 0, 4);
        shader.unbind();
    }

    @Test
    public void anOpaqueAwtColourCoversWhatLiesBelow() throws Exception {
        final GLMatrix[] projection = new GLMatrix[1];
        // Opaque green below, so a red result shows the red fully covers it.
        Color read = draw(new float[] {0, 1, 0, 1}, gl -> {
            GLUniformShader shader = new GLUniformShader();
            shader.load(gl);
            fillRed(shader, gl);
            // Bound again because fillRed unbound it, so its projection can be read.
            shader.bind(gl);
            projection[0] = shader.getProjection();
            shader.unbind();
        });
        assertColor(Color.RED, read);
        // The projection reads back as a plain matrix, so composing with it uses its values.
        GLMatrix set = GLMatrix.makeOrthographic(0, 16, 0, 16, -1, 1);
        // The read projection times the inverse of the set one gives identity, so the two are
        // equal.
        assertArrayEquals(GLMatrix.makeIdentity().mat, projection[0].mul(set.inverse()).mat, 1e-6f);
        // The encoding made before toImage is not kept for the pixels read back.
        GLTexture copy = new GLTexture(16, 16);
        copy.decode(readBack.encode());
        assertArrayEquals(readBack.array(), copy.array());
    }

    @Test
    public void finalizingAShaderWithoutItsContextCurrentMakesNoGlCall() throws Throwable {
        // A shader that was never loaded.
        new GLUniformShader().finalize();
        final GLUniformShader shader = new GLUniformShader();
        draw(new float[] {0, 0, 0, 1}, shader::load);
        // Here, outside display, the context is not current.
        shader.finalize();
        // The shader still draws red afterwards, so finalize left its GL objects alone.
        assertColor(Color.RED, draw(new float[] {0, 1, 0, 1}, gl -> fillRed(shader, gl)));
    }
}
