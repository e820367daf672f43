/*
 * Holds an image as RGBA bytes, four per pixel, in a heap ByteBuffer with the bottom row first,
 * matching OpenGL's bottom-up pixel order. The URL constructor decodes with ImageIO, premultiplies
 * colour by alpha, snaps each side to a power of two capped at 4096 and resamples with a separable
 * triangle filter when the size changes. getCache uploads the pixels into a GL texture on first
 * use and remembers the GL, through which disposeCache later deletes it. encode and decode deflate
 * and inflate the raw pixels for writeExternal and readExternal; toImage reads the framebuffer
 * back into the pixels and builds a top-down image.
 */
package bezier;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GL2ES2;

public class GLTexture {
    public static final int BYTES_PER_PIXEL = 4; // RGBA
    public static final int MAX_RESOLUTION = 4096;
    public static final float UPSCALE_THRESHOLD = 0.1f;
    
    private static final long serialVersionUID = 3003764066197068378L;
    
    /**
     * Backing array is exposed by array(); row y starts at byte y*width*4 with pixels as R, G, B,
     * A, and writes through it change the pixels directly.
     */
    private ByteBuffer data;
    private int width;
    private int height;
    
    /**
     * GL that created texture, kept so disposeCache can delete it; texture is -1 while no GL
     * texture exists.
     */
    private GL glContext;
    private int texture;
    
    /**
     * Cached deflate output of data, reset whenever data is replaced or overwritten.
     */
    private transient byte[] encoding;
    
    public GLTexture(int width, int height) {
        this.width = width;
        this.height = height;
        data = ByteBuffer.allocate(width*height*BYTES_PER_PIXEL);
        texture = -1;
    }
    
    public GLTexture(URL textureData) throws IOException {
        BufferedImage b = ImageIO.read(textureData);
        if (b == null) throw new IOException("no image reader for " + textureData);
        final int w = b.getWidth();
        final int h = b.getHeight();
        
        // Round to the nearest power of 2, favouring upscaling
        final int lW = (int)Math.ceil(Math.pow(2, Math.floor(Math.log(w)/Math.log(2) + 0.5f - UPSCALE_THRESHOLD)));
        // Each side uses floor(log2(size) + 0.4): a side of 100 gives floor(7.04) = 7, so 128,
        // while 96 gives floor(6.98) = 6, so 64; exact powers of two are kept. A side rounds up
        // only when the fractional part of its log2 is at least 0.6.
        final int lH = (int)Math.ceil(Math.pow(2, Math.floor(Math.log(h)/Math.log(2) + 0.5f - UPSCALE_THRESHOLD)));
        
        // Pick the closest (bounded above) power of 2 for width and height
        final int nW = Math.min(lW, MAX_RESOLUTION); 
        // A side of 7000 rounds to 8192 and is capped to 4096.
        final int nH = Math.min(lH, MAX_RESOLUTION);
        
        byte[] d = new byte[w*h*BYTES_PER_PIXEL];
        toRGBA(d, b, w, h);
        
        width = nW;
        height = nH;
        
        data = ByteBuffer.allocate(width*height*BYTES_PER_PIXEL);
        texture = -1;
        
        // Already power-of-two sized: copied as is; otherwise resampled into data's backing array.
        if (nW == w && nH == h) {
            System.arraycopy(d, 0, data.array(), 0, width*height*BYTES_PER_PIXEL);
        } else {
            scaleImage(d, w, h, data.array(), nW, nH);
        }
    }

    public Buffer buffer() { return data; }
    public byte[] array() { return data.array(); }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    
    /**
     * Each call allocates a new texture name and leaves it bound to TEXTURE_2D; getCache calls
     * this only while texture is -1.
     */
    public int generateCache(GL2ES2 gl) {
        glContext = gl;
        int[] tex = new int[1];
        
        glContext.glGenTextures(1, tex, 0);
        texture = tex[0];
        
        gl.glBindTexture(GLC.TEXTURE_2D, texture);
        gl.glTexParameteri(GLC.TEXTURE_2D, GLC.TEXTURE_MAG_FILTER, GLC.LINEAR);
            
        // Only level 0 is uploaded, so a mipmapping minifying filter would leave the texture
        // incomplete in GL.
        gl.glTexParameteri(GLC.TEXTURE_2D, GLC.TEXTURE_MIN_FILTER, GLC.NEAREST);
    
        gl.glTexImage2D(GLC.TEXTURE_2D, 0, GLC.RGBA, width, height, 0, GLC.RGBA, GLC.UNSIGNED_BYTE, data);
    
        gl.glTexParameteri(GLC.TEXTURE_2D, GLC.TEXTURE_WRAP_S, GLC.CLAMP_TO_EDGE);
        gl.glTexParameteri(GLC.TEXTURE_2D, GLC.TEXTURE_WRAP_T, GLC.CLAMP_TO_EDGE);
        return texture;
    }
    
    public int getCache(GL2ES2 gl) {
        if (texture == -1) return generateCache(gl);
        return texture;
    }
    
    public void clear() {
        disposeCache();
        // Keeps the dimensions, zeroes the pixels and drops the GL texture and the encoding.
        data = ByteBuffer.allocate(width*height*BYTES_PER_PIXEL);
        encoding = null;
    }
    
    public void disposeCache() {
        // Deletion goes through the GL stored by generateCache, whose context must be current;
        // glContext is cleared even when no texture existed.
        if (texture != -1) {
            final int[] tex = new int[1];
            tex[0] = texture;
            glContext.glDeleteTextures(1, tex, 0);
            texture = -1;
        }
        glContext = null;
    }
    
    @Override
    public void finalize() throws Throwable {
        try {
            // Exceptions from the deletion are swallowed so finalization still reaches
            // super.finalize.
            if (glContext != null) disposeCache();
        } catch (Exception e) {}
        super.finalize();
    }
    
    public byte[] encode() {
        // Computed once from the current pixels and kept until clear, decode or toImage. Later
        // changes through array() do not alter the returned bytes.
        if (encoding == null) {
            final byte[] d = data.array();
            Deflater compresser = new Deflater();
            compresser.setInput(d);
            compresser.finish();
            
            // Deflates in 4096-byte chunks until the deflater reports finished; the output stream
            // starts sized to the raw pixel length, and end frees the deflater's native memory.
            byte[] t = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
            while (!compresser.finished()) {
                out.write(t, 0, compresser.deflate(t));
            }
            compresser.end();
            encoding = out.toByteArray();
        }
        
        return encoding;
    }
    
    /**
     * Needs width and height to match the encoded image: clear allocates a zeroed buffer of
     * width*height*4 bytes, inflate fills at most that many, and any shortfall stays zero.
     * encoding is null afterwards, so the next encode recompresses.
     */
    public void decode(byte[] d) throws IOException {
        clear();
        Inflater decompresser = new Inflater();
        decompresser.setInput(d, 0, d.length);
        try {
            decompresser.inflate(data.array());
        } catch (DataFormatException e) {
            throw new IOException("corruption in data compression");
        } finally {
            decompresser.end();
        }
    }
    
    /**
     * Writes width, height and the encoded length as ints, then the encoded bytes one at a time;
     * readExternal reads them back in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        byte[] e = encode();
        
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(e.length);
        for (byte b : e) {
            out.writeByte(b);
        }
    }
    
    public void readExternal(ObjectInput in) throws IOException {
        // Dimensions are set before decode so clear allocates a buffer of the stored size.
        width = in.readInt();
        height = in.readInt();
        final int len = in.readInt();
        final byte[] e = new byte[len];
        for (int i = 0; i < len; i++) {
            e[i] = in.readByte();
        }
        
        decode(e);
    }
    
    /**
     * Created using {@code GL2ES2}, not via file.
     */
    public RenderedImage toImage(GL2ES2 gl) {
        final BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        final int[] buf = new int[width*height];
        
        // Overwrites the pixels with a width by height region of the current read framebuffer,
        // bottom row first, so the old encoding no longer matches and is dropped.
        gl.glReadPixels(0, 0, width, height, GLC.RGBA, GLC.UNSIGNED_BYTE, data);
        encoding = null;
        data.position(0);
        // ByteBuffer.allocate is big-endian by default, so the bytes R, G, B, A read as the int
        // 0xRRGGBBAA.
        data.asIntBuffer().get(buf);
        data.position(0);
        
        // RGBA -> ARGB
        for (int i = 0; i < buf.length; i++) {
            // Rotates by one byte, so 0xRRGGBBAA becomes 0xAARRGGBB; the unsigned shift keeps a
            // red value of 0x80 or more from filling the top byte with ones.
            buf[i] = buf[i] >>> 8 | buf[i] << 24;
        }

        // Vertical flip
        for (int y = 0; y < height/2; y++) {
            // Swaps row y with row height-1-y, turning bottom-up rows into the image's top-down
            // order; with height 5, rows 0 and 4 and rows 1 and 3 swap while row 2 stays.
            for (int x = 0; x < width; x++) {
                int t = buf[y*width + x];
                buf[y*width + x] = buf[(height - 1 - y)*width + x];
                buf[(height - 1 - y)*width + x] = t;
            }
        }
        
        // Stored as they are: setRGB would premultiply them a second time.
        b.getRaster().setDataElements(0, 0, width, height, buf);
        return b;
    }
    
    /* Utility */
    
    private static void toRGBA(byte[] d, BufferedImage b, int w, int h) {
        // Reads source row h-1-y so row 0 of d is the image's bottom row, and scales each colour
        // by alpha/255 with integer division: red 200 at alpha 128 gives 25600/255 = 100. Alpha is
        // stored unchanged.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int ARGB = b.getRGB(x, h - 1 - y);
                final int a = 0xFF&(ARGB>>24);
                
                d[(y*w + x)*BYTES_PER_PIXEL + 0] = (byte)(((0xFF&(ARGB>>16))*a)/255);
                d[(y*w + x)*BYTES_PER_PIXEL + 1] = (byte)(((0xFF&(ARGB>>8))*a)/255);
                d[(y*w + x)*BYTES_PER_PIXEL + 2] = (byte)(((0xFF&ARGB)*a)/255);
                d[(y*w + x)*BYTES_PER_PIXEL + 3] = (byte)a;
            }
        }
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
    private static void scaleImage(byte[] src, int sW, int sH, byte[] dst, int dW, int dH) {
        // Scale factors
        final float sx = ((float)dW)/sW;
        final float sy = ((float)dH)/sH;
        
        // Filter size
        final float fsx = (sx > 1) ? 1 : 1/sx;
        // The tent has half-width fs, peaks at 1/fs and reaches zero at distance fs. Upscaling
        // uses fs 1, i.e. linear interpolation; downscaling widens it: 100 to 64 gives s = 0.64,
        // fs = 1.5625, peak 0.64 and slope 0.4096.
        final float fsy = (sy > 1) ? 1 : 1/sy;
        
        // Filter coefficients
        final float cx1 = 1/fsx;
        final float cx2 = 1/(fsx * fsx);
        final float cy1 = 1/fsy;
        final float cy2 = 1/(fsy * fsy);
        
        // Scaling coefficients
        final float isx = 1/sx;
        final float isy = 1/sy;
        
        final byte[] t = new byte[sW*dH*BYTES_PER_PIXEL];
        
        // Handle column first
        for (int x = 0; x < sW; x++) {
            for (int y = 0; y < dH; y++) {
                // Destination row y maps to source coordinate y/s, with row 0 on row 0. Upscaling
                // 100 to 128 rows, y = 3 gives 2.34375, and taps 2 and 3 get weights 0.65625 and
                // 0.34375.
                final float cy = y * isy;
                
                float sum = 0;
                float r = 0, g = 0, b = 0, a = 0;
                
                float f;
                final int kLo = (int)Math.ceil(Math.max(cy - fsy, 0));
                // Taps are clamped to the source rows, so near an edge fewer contribute and the
                // division by sum restores full weight.
                final int kHi = (int)Math.floor(Math.min(cy + fsy, sH - 1));
                for (int k = kLo; k <= kHi; k++) {
                    float d = cy - k;
                    if (d <= -fsy || d >= fsy) f = 0;
                    else {
                        f = cy1 - cy2*Math.abs(d);
                    }
                    
                    sum += f;
                    r += ((src[(x + k*sW)*BYTES_PER_PIXEL + 0]) & 0xFF)/255.0f * f;
                    g += ((src[(x + k*sW)*BYTES_PER_PIXEL + 1]) & 0xFF)/255.0f * f;
                    b += ((src[(x + k*sW)*BYTES_PER_PIXEL + 2]) & 0xFF)/255.0f * f;
                    a += ((src[(x + k*sW)*BYTES_PER_PIXEL + 3]) & 0xFF)/255.0f * f;
                }
                
                if (sum > 0) {
                    r /= sum;
                    g /= sum;
                    b /= sum;
                    a /= sum;
                }

                // Clamps to 0..255 and rounds by adding 0.5 before the narrowing cast; 255 is
                // stored as byte -1 and read back as 255 through & 0xFF.
                t[(x + y*sW)*BYTES_PER_PIXEL + 0] = (byte)(Math.max(Math.min(r*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*BYTES_PER_PIXEL + 1] = (byte)(Math.max(Math.min(g*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*BYTES_PER_PIXEL + 2] = (byte)(Math.max(Math.min(b*255.0, 255.0), 0.0) + 0.5);
                t[(x + y*sW)*BYTES_PER_PIXEL + 3] = (byte)(Math.max(Math.min(a*255.0, 255.0), 0.0) + 0.5);
            }
        }
        
        // Handle rows second
        for (int x = 0; x < dW; x++) {
            for (int y = 0; y < dH; y++) {
                final float cx = x * isx;
                
                float sum = 0;
                float r = 0, g = 0, b = 0, a = 0;
                
                float f;
                final int kLo = (int)Math.ceil(Math.max(cx - fsx, 0));
                // Same filter horizontally: taps come from t with row stride sW and results go to
                // dst with stride dW.
                final int kHi = (int)Math.floor(Math.min(cx + fsx, sW - 1));
                for (int k = kLo; k <= kHi; k++) {
                    float d = cx - k;
                    if (d <= -fsx || d >= fsx) f = 0;
                    else {
                        f = cx1 - cx2*Math.abs(d);
                    }
                    
                    sum += f;
                    r += ((t[(k + y*sW)*BYTES_PER_PIXEL + 0]) & 0xFF)/255.0f * f;
                    g += ((t[(k + y*sW)*BYTES_PER_PIXEL + 1]) & 0xFF)/255.0f * f;
                    b += ((t[(k + y*sW)*BYTES_PER_PIXEL + 2]) & 0xFF)/255.0f * f;
                    a += ((t[(k + y*sW)*BYTES_PER_PIXEL + 3]) & 0xFF)/255.0f * f;
                }
                
                if (sum > 0) {
                    r /= sum;
                    g /= sum;
                    b /= sum;
                    a /= sum;
                }
                
                r = Math.max(Math.min(r*255, 255), 0);
                g = Math.max(Math.min(g*255, 255), 0);
                b = Math.max(Math.min(b*255, 255), 0);
                a = Math.max(Math.min(a*255, 255), 0);

                dst[(x + y*dW)*BYTES_PER_PIXEL + 0] = (byte)(r + 0.5f);
                dst[(x + y*dW)*BYTES_PER_PIXEL + 1] = (byte)(g + 0.5f);
                dst[(x + y*dW)*BYTES_PER_PIXEL + 2] = (byte)(b + 0.5f);
                dst[(x + y*dW)*BYTES_PER_PIXEL + 3] = (byte)(a + 0.5f);
            }
        }
    }
}
