/*
 * Holds the constant -ln(0.5), which equals ln 2 ≈ 0.693, computed once at class load.
 */
package app.observable;

public final class LogConstants {
   private static final float NEG_LOG_HALF;

   public static final float getNegLogHalf() {
      return NEG_LOG_HALF;
   }

   static {
      NEG_LOG_HALF = (float)(-Math.log((double)0.5F));
   }
}
