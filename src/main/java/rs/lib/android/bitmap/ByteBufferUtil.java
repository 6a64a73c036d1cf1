package rs.lib.android.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
	 * Bytes held by the loaded buffers, kept by their callers (four bytes a pixel).
	 */
	private static long allocatedBytes;

	public static long getAllocatedBytes() {
		return allocatedBytes;
	}

	public static void setAllocatedBytes(long value) {
		allocatedBytes = value;
	}

	/**
	 * The width array is an out-parameter: it gets the width and the height of the image. The
	 * buffer holds its pixels in RGBA byte order, four bytes a pixel.
	 */
	public static ByteBuffer loadFromAsset(AssetManager assetManager, String path, int[] width) {
		try (InputStream stream = assetManager.open(path)) {
			return toBuffer(BitmapFactory.decodeStream(stream), path, width);
		} catch (IOException e) {
			throw new IllegalStateException("can't read asset " + path, e);
		}
	}

	public static ByteBuffer loadFromPath(String path, int[] width) {
		return toBuffer(BitmapFactory.decodeFile(path), path, width);
	}

	private static ByteBuffer toBuffer(Bitmap bitmap, String path, int[] width) {
		if (bitmap == null) throw new IllegalStateException("can't decode " + path);
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		width[0] = bitmap.getWidth();
		width[1] = bitmap.getHeight();
		ByteBuffer buffer = ByteBuffer.allocateDirect(width[0] * width[1] * 4).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(buffer);
		buffer.rewind();
		bitmap.recycle();
		return buffer;
	}

	/**
	 * Buffers returned by the load methods are passed back here to be released. A direct buffer's
	 * memory goes back once its last reference is dropped, so nothing is held here.
	 */
	public static void releaseBuffer(Buffer buffer) {
	}
}
