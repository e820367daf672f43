/*
 * Allocates direct buffers in native byte order, the form JOGL reads vertex data from, at 4 bytes
 * per float or int. The array versions copy the values and rewind to 0, ready to read. The size
 * versions return an empty buffer at position 0 for the caller to fill and rewind.
 */
package bezier;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GLBuffer{

	public static FloatBuffer makeFloatBuffer(float[] floats) {
		ByteBuffer bb = ByteBuffer.allocateDirect(floats.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(floats);
		buffer.position(0);
		return buffer;
	}

	public static FloatBuffer makeFloatBuffer(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		return buffer;		
	}

	public static IntBuffer makeIntBuffer(int[] ints) {
		ByteBuffer bb = ByteBuffer.allocateDirect(ints.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer buffer = bb.asIntBuffer();
		buffer.put(ints);
		buffer.position(0);
		return buffer;
	}

	public static IntBuffer makeIntBuffer(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer buffer = bb.asIntBuffer();
		return buffer;
	}
}
