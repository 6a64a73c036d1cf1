/*
 * Wraps Android bitmap creation, PNG encoding, decoding and recycling, and keeps one static count
 * of bitmaps made here minus bitmaps recycled here. Blank creation and decoding each add one,
 * recycling a non-null bitmap subtracts one, encoding leaves the count alone, and resetCounter
 * sets it to zero without touching any bitmap. Each change to the count is logged at verbose
 * level, and encode and decode log their wall-clock duration at debug level.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.Logger;

import java.io.ByteArrayOutputStream;

public class BitmapAllocationHelper {
    /**
     * Shared by all callers through the static field; it goes below zero if bitmaps not counted
     * here are passed to recycleBitmap.
     */
    private static volatile int allocationCounter = 0;

    public static byte[] compressToPng(Bitmap bitmap) {
        Logger.debug("BitmapAllocationHelper", "compress: compressing ...");
        long currentTimeMillis = System.currentTimeMillis();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not alter the output; the whole image is
        // written into the in-memory stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Logger.debug("BitmapAllocationHelper", "compress: compressing finished in %d ms", System.currentTimeMillis() - currentTimeMillis);
        return byteArray;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Value 0 is fully transparent in ARGB, so every pixel starts transparent.
        createBitmap.eraseColor(0);
        incrementCounter();
        return createBitmap;
    }

    /**
     * Only the width and height of the argument are read; the result is ARGB_8888 whatever the
     * source config.
     */
    public static Bitmap createBlankBitmapLike(Bitmap copy) {
        Bitmap createBitmap = Bitmap.createBitmap(copy.getWidth(), copy.getHeight(), Bitmap.Config.ARGB_8888);
        createBitmap.eraseColor(0);
        incrementCounter();
        return createBitmap;
    }

    public static Bitmap decodeBitmap(byte[] bArr) {
        Logger.debug("BitmapAllocationHelper", "decode: started");
        long currentTimeMillis = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so callers can draw into the decoded bitmap; BitmapFactory returns null when the
        // bytes are not a decodable image.
        options.inMutable = true;
        Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
        Logger.debug("BitmapAllocationHelper", "decode: finished in %d ms", System.currentTimeMillis() - currentTimeMillis);
        incrementDecodeCounter();
        return decodeByteArray;
    }

    private static void incrementCounter() {
        allocationCounter++;
        Logger.verbose("BitmapAllocationHelper", "allocation: counter %d", allocationCounter);
    }

    private static void incrementDecodeCounter() {
        allocationCounter++;
        Logger.verbose("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCounter);
    }

    private static void decrementCounter() {
        allocationCounter--;
        Logger.verbose("BitmapAllocationHelper", "recycle: counter %d", allocationCounter);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            decrementCounter();
        }
    }

    public static void resetCounter() {
        allocationCounter = 0;
    }
}
