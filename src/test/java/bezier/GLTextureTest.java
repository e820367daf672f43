/*
 * Turns small PNG files written to temporary files into GLTexture pixels, both directly and
 * through GLTextureLoader, and compares the bytes. It also sends textures through writeExternal
 * and readExternal and checks that every byte survives. None of it needs a GL context.
 */
package bezier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The texture path without GL: image file to premultiplied power-of-two pixels, and the stream
 * form.
 */
public class GLTextureTest {

    /**
     * Fills the image with one colour and then sets pixel (0,0), the top-left, to a second colour.
     */
    private static URL png(int w, int h, int argb, int topLeftArgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, argb);
            }
        }
        image.setRGB(0, 0, topLeftArgb);
        File file = File.createTempFile("texture", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.toURI().toURL();
    }

    /** Through writeExternal and readExternal, into a texture that had encoded other pixels. */
    private static GLTexture copy(GLTexture texture) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        texture.writeExternal(out);
        out.close();
        // The target already holds an encoding of its own 2x2 pixels, so the test shows that
        // readExternal replaces it.
        GLTexture copy = new GLTexture(2, 2);
        copy.encode();
        copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return copy;
    }

    @Test
    public void anImageFileBecomesAPremultipliedPowerOfTwoTextureBottomRowFirst() throws Exception {
        // Opaque blue everywhere; top-left 0x80C86432 is alpha 128, RGB (200,100,50).
        URL url = png(2, 2, 0xFF0000FF, 0x80C86432);
        // Premultiplying gives 200·128/255 ≈ 100, then 50 and 25; the top-left pixel is at texel 2
        // because the bottom row comes first.
        byte[] expected = {0, 0, -1, -1, 0, 0, -1, -1, 100, 50, 25, -128, 0, 0, -1, -1};
        assertArrayEquals(expected, new GLTexture(url).array());
        assertArrayEquals(expected, new GLTextureLoader(8).load(url).array());
        // 3 rounds down to 2 and 7 up to 8; the loader caps sides at its maximum.
        url = png(3, 7, 0xFFFF0000, 0xFFFF0000);
        GLTexture texture = new GLTexture(url), capped = new GLTextureLoader(4).load(url);
        assertEquals(2, texture.getWidth());
        assertEquals(8, texture.getHeight());
        assertEquals(4, capped.getHeight());
        // All 16 texels of the 2x8 texture, four bytes each, are opaque red.
        for (int i = 0; i < 2 * 8 * 4; i += 4) {
            assertArrayEquals(new byte[] {-1, 0, 0, -1}, new byte[] {texture.array()[i], texture.array()[i + 1],
                texture.array()[i + 2], texture.array()[i + 3]});
        }
    }

    @Test
    public void theStreamFormRestoresEveryByteOfTheCurrentPixels() throws Exception {
        GLTexture one = new GLTexture(1, 1);
        System.arraycopy(new byte[] {18, 52, 86, -1}, 0, one.array(), 0, 4);
        // Two round trips, so a copy of a copy still matches.
        assertArrayEquals(one.array(), copy(copy(one)).array());
        GLTexture noise = new GLTexture(16, 16);
        // A fixed seed fills all 1024 bytes the same way on every run.
        new Random(7).nextBytes(noise.array());
        assertArrayEquals(noise.array(), copy(copy(noise)).array());
        noise.clear();
        assertArrayEquals(new byte[16 * 16 * 4], copy(noise).array());
    }
}
