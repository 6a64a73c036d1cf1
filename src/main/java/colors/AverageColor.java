/*
 * Computes one ARGB color as the truncated mean of each channel over a bitmap's top pixel row,
 * with alpha fixed at 255 when the bitmap reports no alpha. A static color range can be replaced
 * through the setter.
 */
package colors;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AverageColor {
   private static int[] rgb = new int[4];
   private static int[] rgbAverage = new int[4];
   private static ColorRange colorRange = new ColorRange(15);

   // Averages the channels of the bitmap's first row.
   public static int averageColor(Bitmap bitmap) {
      boolean hasAlpha = bitmap.hasAlpha();
      int width = bitmap.getWidth();
      int[] pixels = new int[width];
      bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);
      int r = 0;
      int g = 0;
      int b = 0;
      int a = 0;

      for(int i = 0; i < width; ++i) {
         int pixel = pixels[i];
         r += pixel >> 16 & 255;
         g += pixel >> 8 & 255;
         b += pixel & 255;
         if (hasAlpha) {
            a += pixel >>> 24;
         }
      }

      // Integer division truncates: two pixels with red 255 and 0 give red 127.
      return Color.argb(hasAlpha ? a / width : 255, r / width, g / width, b / width);
   }

   public static void setColorRange(ColorRange range) {
      colorRange = range;
   }
}
