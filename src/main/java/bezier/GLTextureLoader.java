/*
 * Decodes an image from a URL into a new GLTexture whose sides are powers of two no larger than a
 * cap chosen per loader. It converts the image to bottom-up, alpha-premultiplied RGBA, then either
 * copies it into the texture's backing array or resamples it there with a two-pass triangle
 * filter. The steps match GLTexture's URL constructor, whose cap is fixed at 4096.
 */
package bezier;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class GLTextureLoader {
    private static float UPSCALE_THRESHOLD = 0.1f;
    
    /**
     * Upper bound for each side; not checked, so a value that is not a power of two, such as 1000,
     * becomes the side itself whenever the rounded size exceeds it.
     */
    private int maximum;
    
    public GLTextureLoader(int maximum) {
        this.maximum = maximum;
    }
    
    public GLTexture load(URL textureData) throws IOException {
        BufferedImage b = ImageIO.read(textureData);
        // ImageIO.read returns null when no registered reader accepts the data, hence the explicit
        // exception.
        if (b == null) throw new IOException("no image reader for " + textureData);
        final int w = b.getWidth();
        final int h = b.getHeight();
        
        // Round to the nearest power of 2, favouring upscaling
        final int lW = (int)Math.ceil(Math.pow(2, Math.floor(Math.log(w)/Math.log(2) + 0.5f - UPSCALE_THRESHOLD)));
        // With a cap of 512, a 700-pixel side gives floor(log2 700 + 0.4) = floor(9.85) = 9, so
        // 512; an 800-pixel side gives floor(10.04) = 10, so 1024, capped to 512.
        final int lH = (int)Math.ceil(Math.pow(2, Math.floor(Math.log(h)/Math.log(2) + 0.5f - UPSCALE_THRESHOLD)));
        
        // Pick the closest (bounded above) power of 2 for width and height
        final int nW = Math.min(lW, maximum);
        final int nH = Math.min(lH, maximum);
        
        byte[] d = new byte[w*h*GLTexture.BYTES_PER_PIXEL];
        
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row h-1-y is read so the image's bottom row lands first, matching GL's
                // bottom-left texture origin; at alpha 0 every colour channel becomes 0.
                final int ARGB = b.getRGB(x, h - 1 - y);
                final int a = 0xFF&(ARGB>>24);
                
                d[(y*w + x)*GLTexture.BYTES_PER_PIXEL + 0] = (byte)(((0xFF&(ARGB>>16))*a)/255);
                d[(y*w + x)*GLTexture.BYTES_PER_PIXEL + 1] = (byte)(((0xFF&(ARGB>>8))*a)/255);
                d[(y*w + x)*GLTexture.BYTES_PER_PIXEL + 2] = (byte)(((0xFF&ARGB)*a)/255);
                d[(y*w + x)*GLTexture.BYTES_PER_PIXEL + 3] = (byte)a;
            }
        }
        
        // The new texture's buffer is zeroed and sized nW*nH*4; its backing array is filled in
        // place, and no GL texture is created yet.
        GLTexture scaled = new GLTexture(nW, nH);
        
        if (nW == w && nH == h) {
            System.arraycopy(d, 0, scaled.array(), 0, nW*nH*GLTexture.BYTES_PER_PIXEL);
        } else {
            scaleImage(d, w, h, scaled.array(), nW, nH);
        }
        
        return scaled;
    }
    
    /**
     * Two pass algorithm. Each pass applies a triangle filter
     * to each RGBA component.
     * 
     * @param src Read bytes from to scale
     * @param sW Width of {@code src}
     * @param sH Height of {@code src}
     * @param dst Scaled image data
     * @param dW New width
     * @param dH New height
     */
    private void scaleImage(byte[] src, int sW, int sH, byte[] dst, int dW, int dH) {
        // Scale factors
        final float sx = ((float)dW)/sW;
        final float sy = ((float)dH)/sH;
        
        // Filter size
        final float fsx = (sx > 1) ? 1 : 1/sx;
        // Downscaling widens the tent to fs = 1/s source pixels; upscaling keeps fs = 1. For 300
        // to 256, s = 0.853 and fs = 1.171875, so weights fall from 0.853 to 0 at distance 1.17.
        final float fsy = (sy > 1) ? 1 : 1/sy;
        
        // Filter coefficients
        final float cx1 = 1/fsx;
        final float cx2 = 1/(fsx * fsx);
        final float cy1 = 1/fsy;
        final float cy2 = 1/(fsy * fsy);
        
        // Scaling coefficients
        final float isx = 1/sx;
        final float isy = 1/sy;
        
        // t holds the vertically resampled image, sW wide by dH tall, which the second pass reads.
        final byte[] t = new byte[sW*dH*GLTexture.BYTES_PER_PIXEL];
        
        // Handle column first
        for (int x = 0; x < sW; x++) {
            for (int y = 0; y < dH; y++) {
                final float cy = y * isy;
                
                float sum = 0;
                float r = 0, g = 0, b = 0, a = 0;
                
                float f;
                // Only whole source rows within distance fs of cy, clamped to 0..sH-1, are
                // visited; at cy = 0 with fs 1, rows 0 and 1 are visited but row 1 gets weight 0.
                final int kLo = (int)Math.ceil(Math.max(cy - fsy, 0));
                final int kHi = (int)Math.floor(Math.min(cy + fsy, sH - 1));
                for (int k = kLo; k <= kHi; k++) {
                    float d = cy - k;
                    if (d <= -fsy || d >= fsy) f = 0;
                    else {
                        f = cy1 - cy2*Math.abs(d);
                    }
                    
                    sum += f;
                    r += ((src[(x + k*sW)*GLTexture.BYTES_PER_PIXEL + 0]) & 0xFF)/255.0f * f;
                    g += ((src[(x + k*sW)*GLTexture.BYTES_PER_PIXEL + 1]) & 0xFF)/255.0f * f;
                    b += ((src[(x + k*sW)*GLTexture.BYTES_PER_PIXEL + 2]) & 0xFF)/255.0f * f;
                    a += ((src[(x + k*sW)*GLTexture.BYTES_PER_PIXEL + 3]) & 0xFF)/255.0f * f;
                }
                
                // Normalising by the summed weights keeps edge pixels at full brightness when
                // clamping dropped taps; if no tap has weight, the channels stay 0.
                if (sum > 0) {
                    r /= sum;
                    g /= sum;
                    b /= sum;
                    a /= sum;
                }

                t[(x + y*sW)*GLTexture.BYTES_PER_PIXEL + 0] = (byte)(Math.max(Math.min(r*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*GLTexture.BYTES_PER_PIXEL + 1] = (byte)(Math.max(Math.min(g*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*GLTexture.BYTES_PER_PIXEL + 2] = (byte)(Math.max(Math.min(b*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*GLTexture.BYTES_PER_PIXEL + 3] = (byte)(Math.max(Math.min(a*255.0, 255.0), 0.0) + 0.5);
            }
        }
        
        // Handle rows second
        for (int x = 0; x < dW; x++) {
            for (int y = 0; y < dH; y++) {
                final float cx = x * isx;
                
                float sum = 0;
                float r = 0, g = 0, b = 0, a = 0;
                
                float f;
                // The second pass filters along rows of t (stride sW) and writes dst with stride
                // dW; cx maps destination column x to source column x/s.
                final int kLo = (int)Math.ceil(Math.max(cx - fsx, 0));
                final int kHi = (int)Math.floor(Math.min(cx + fsx, sW - 1));
                for (int k = kLo; k <= kHi; k++) {
                    float d = cx - k;
                    if (d <= -fsx || d >= fsx) f = 0;
                    else {
                        f = cx1 - cx2*Math.abs(d);
                    }
                    
                    sum += f;
                    r += ((t[(k + y*sW)*GLTexture.BYTES_PER_PIXEL + 0]) & 0xFF)/255.0f * f;
                    g += ((t[(k + y*sW)*GLTexture.BYTES_PER_PIXEL + 1]) & 0xFF)/255.0f * f;
                    b += ((t[(k + y*sW)*GLTexture.BYTES_PER_PIXEL + 2]) & 0xFF)/255.0f * f;
                    a += ((t[(k + y*sW)*GLTexture.BYTES_PER_PIXEL + 3]) & 0xFF)/255.0f * f;
                }
                
                if (sum > 0) {
                    r /= sum;
                    g /= sum;
                    b /= sum;
                    a /= sum;
                }
                
                // Clamping to 0..255 before the +0.5 rounding keeps the value in byte range when
                // narrowed; 255 becomes byte -1, read back as 255 through & 0xFF.
                r = Math.max(Math.min(r*255, 255), 0);
                g = Math.max(Math.min(g*255, 255), 0);
                b = Math.max(Math.min(b*255, 255), 0);
                a = Math.max(Math.min(a*255, 255), 0);

                dst[(x + y*dW)*GLTexture.BYTES_PER_PIXEL + 0] = (byte)(r + 0.5f);
                dst[(x + y*dW)*GLTexture.BYTES_PER_PIXEL + 1] = (byte)(g + 0.5f);
                dst[(x + y*dW)*GLTexture.BYTES_PER_PIXEL + 2] = (byte)(b + 0.5f);
                dst[(x + y*dW)*GLTexture.BYTES_PER_PIXEL + 3] = (byte)(a + 0.5f);
            }
        }
    }
}
