/*
 * Wraps a bulb bitmap that re-tints itself on each ticker tick while enabled. The constructor
 * loads the image, sets pulse mode and registers the tick listener. setEnabled adds or removes
 * that listener, shows or hides the bitmap, and runs the listener once directly so the tint is
 * refreshed at once.
 */
package football;

import app.time.Ticker;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.TextureAtlas;

import yo.lib.mp.gl.core.CoreStage;

public class IdeaBulb {
   public Bitmap2 bulb;
   private Ticker ticker;
   private static int MODE_OFF = 1;
   private static int MODE_PULSE = 2;
   private int mode;
   private boolean enabled;
   private EventListener pulseListener = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         long time = IdeaBulb.this.ticker.time;
         if (IdeaBulb.this.mode == IdeaBulb.MODE_PULSE) {
            // tint strength pulses over a 2 second period
            float a = (float) (Math.abs((float) (System.currentTimeMillis() % 2000L) / 2000L - 0.5) * 0.7F + 0.2F);
            float[] transform = IdeaBulb.this.bulb.requestColorTransform();
            ColorTransforms.tint(transform, 1406915, a);
            IdeaBulb.this.bulb.applyColorTransform();
         }
      }
   };

   /**
    * Starts enabled and visible, with the tick listener registered so the pulse begins at once.
    */
   public IdeaBulb(Ticker ticker) {
      this.mode = MODE_OFF;
      this.enabled = true;
      this.ticker = ticker;
      TextureAtlas a = CoreStage.getThreadInstance().getUiAtlas();
      this.bulb = new Bitmap2(a.findRegion("idea-bulb"), false);
      this.bulb.setColorLight(1406915);
      this.mode = MODE_PULSE;
      this.addPulseListener();
   }

   private void addPulseListener() {
      this.ticker.onTick.addListener(this.pulseListener);
   }

   private void removePulseListener() {
      this.ticker.onTick.removeListener(this.pulseListener);
   }

   public void setEnabled(boolean value) {
      // Repeated calls with the same value do nothing, so setEnabled never registers the listener
      // twice.
      if (this.enabled != value) {
         this.enabled = value;
         if (value) {
            this.addPulseListener();
         } else {
            this.removePulseListener();
         }

         this.bulb.setVisible(value);
         this.pulseListener.onEvent(null);
      }
   }
}
