package rs.lib.android.bitmap;

import android.content.res.AssetManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ByteBufferUtil {

	public static final ByteBufferUtil INSTANCE = new ByteBufferUtil();

	/**
	 * Holds a single process-wide native address that is shared by every caller.
	 */
	private static long pointer;

	public static final long getPointer() {
		return pointer;
	}

	public static final void setPointer(long pointer) {
 		ByteBufferUtil.pointer = pointer;
	}

	private ByteBufferUtil() {
	}

	/**
	 * The width array is an out-parameter, and the native side writes into it.
	 */
	public final native ByteBuffer loadFromAsset(AssetManager assetManager, String path, int[] width);

	public final native ByteBuffer loadFromPath(String path, int[] width);

	/**
	 * Buffers returned by the load methods are passed back here to be released.
	 */
	public final native void releaseBuffer(Buffer buffer);
}
