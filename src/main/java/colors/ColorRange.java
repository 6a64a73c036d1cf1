/*
 * Builds an HSV acceptance window around one color. setColor converts the color to hue, saturation
 * and value and stores clamped lower and upper bounds for each. Hue spans 20 degrees either side,
 * 40 below saturation 0.2, and the whole circle below 0.06. Saturation spans 0.2 either side, 0.05
 * below 0.2, and from 0 to s plus 0.06 below 0.06. Value always spans 0.15. Both arrays stay null
 * until setColor runs.
 */
package colors;

import android.graphics.Color;

import app.core.Logger;

import java.util.Arrays;

public class ColorRange {
   private final float highSatThreshold = 0.2F;
   private final float hueMin = 0.0F;
   private final float hueRange = 360.0F;
   private final float lowSatThreshold = 0.07F;
   private final float margin = 10.0F;
   private float[] maxHsv;
   private float[] minHsv;
   private final float offset = 0.0F;
   private final float satScale = 1.0F;
   private final float scaleFactor;
   private final float valueMax = 0.85F;
   private final float valueMin = 0.0F;
   private float baseValue;
   private final float hueScaleMax = 1.0F;
   private float hueCenterShift;
   private float tolerance;

   public ColorRange(int percent) {
      // percent 15 gives scaleFactor 0.15 and baseValue 0.075.
      this.scaleFactor = (float)percent / 100.0F;
      this.hueCenterShift = 50.0F;
      this.baseValue = this.offset + 0.5F * this.scaleFactor;
      this.tolerance = 0.2F;
   }

   private void updateRange(int color) {
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);
      float h = hsv[0];
      float s = hsv[1];
      float v = hsv[2];
      Logger.info("pixel h=" + h + ", s=" + s + ", v=" + v);
      // Weakly saturated colors get a wider hue window; near-gray colors accept any hue.
      float dh = 20.0F;
      float ds;
      if ((double)s < 0.2) {
         ds = 0.05F;
         dh = 20.0F * 2.0F;
      } else {
         ds = 0.2F;
      }

      float ds2 = Float.NaN;
      float hStart2 = Float.NaN;
      if ((double)s < 0.06) {
         ds = 0.06F;
         dh = 360.0F;
         hStart2 = 0.0F;
      }

      if (Float.isNaN(hStart2)) {
         hStart2 = s - ds;
      }

      if (Float.isNaN(ds2)) {
         ds2 = s + ds;
      }

      // Hue is clamped, not wrapped: h 10 with dh 20 gives 0 to 30, and h 350 gives 330 to 360.
      // For s 0.1, ds is 0.05, so the saturation bounds are 0.05 and 0.15.
      this.minHsv = new float[]{Math.max(0.0F, h - dh), Math.max(0.0F, hStart2), Math.max(0.0F, v - 0.15F)};
      this.maxHsv = new float[]{Math.min(360.0F, h + dh), Math.min(1.0F, ds2), Math.min(1.0F, v + 0.15F)};
      Logger.info("myMinHsv=" + Arrays.toString(this.minHsv));
      Logger.info("myMaxHsv=" + Arrays.toString(this.maxHsv));
   }

   public float[] getMaxHsv() {
      return this.maxHsv;
   }

   public float[] getMinHsv() {
      return this.minHsv;
   }

   public void setColor(int color) {
      this.updateRange(color);
   }
}
