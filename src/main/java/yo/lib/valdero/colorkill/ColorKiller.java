/*
 * Removes colors from a bitmap through the native library "hsv". The caller sets the source and
 * output bitmaps, then applyAt passes the touched pixel's row and column, with the mode fixed at
 * construction, to native processHsv, which writes into the output. Thresholds go to native code
 * at construction, and setTolerance recomputes an HSV range and sends its per-channel bounds. When
 * a mask bitmap is held, it is cut out of the output after processing.
 */
package yo.lib.valdero.colorkill;

import colors.AverageColor;
import colors.ColorRange;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class ColorKiller {
    public static final int[] defaultTolerances = {40, 10, 10};
    private static final String CLASS_NAME = ColorKiller.class.getCanonicalName();
    private Bitmap outputBitmap;
    private Bitmap maskBitmap;
    private ColorRange hsvRange;
    private int tolerance;
    private float hueThreshold;
    private float saturationThreshold;
    private float valueThreshold;
    private Bitmap sourceBitmap;
    private final int mode;

    /**
     * Starting thresholds of hue 70, saturation 0.15 and value 70 are sent to native code here,
     * before any bitmap is processed.
     */
    public ColorKiller(int mode){
        hueThreshold = 70;
        saturationThreshold = 0.15f;
        valueThreshold = 70;
        tolerance = 50;

        hsvRange = new ColorRange(tolerance);
        this.mode = mode;
        updateThresholds();
    }


    private void updateThresholds(){
        updateThresholdValues(getHueThreshold(), getSaturationThreshold(), getValueThreshold());
    }

    private native void processHsv(Bitmap source, Bitmap dest, Bitmap maskBitmap, int row, int col, int method);
    private native void updateThresholdValues(float hue, float sat, float value);

    private native void updateHSVThresholds(float minHue, float maxHue, float minSat, float maxSat, float minVal, float maxVal);

    public boolean applyAt(float x, float y) {
        if (sourceBitmap == null){
            return false;
        }
        int h = sourceBitmap.getHeight();
        int w = sourceBitmap.getWidth();
        // Casting truncates toward zero, so x = 12.9 picks column 12, and x = -0.5 becomes 0 and
        // still passes the bounds check.
        int row = (int)y;
        int column = (int)x;
        if (row < 0 || row >= h || column < 0 || column >= w) {
            return false;
        }
        processHsv(sourceBitmap, outputBitmap, null, row, column, mode);
        if (maskBitmap != null) {
            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint();
            // DST_OUT keeps the output only where the mask is transparent, so output pixels under
            // opaque mask pixels are cleared.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }
        return true;
    }

    static {
        // Runs once when the class initializes, so the library is loaded before any native method
        // can be called.
        System.loadLibrary("hsv");
    }

    public float getHueThreshold() {
        return hueThreshold;
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public float getValueThreshold() {
        return valueThreshold;
    }

    public void clearMask() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }


    public void setOutputBitmap(Bitmap outputBitmap) {
        this.outputBitmap = outputBitmap;
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    /**
     * Recomputes the range around the given tolerance and shares it with AverageColor. It then
     * sends the range's min and max to native code in hue, saturation, value order.
     */
    public void setTolerance(int tolerance) {
        hsvRange.setColor(tolerance);
        AverageColor.setColorRange(hsvRange);
        float[] min = hsvRange.getMinHsv();
        float[] max = hsvRange.getMaxHsv();
        updateHSVThresholds(min[0], max[0], min[1], max[1], min[2], max[2]);
    }
}
