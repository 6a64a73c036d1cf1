/*
 * Base badge: inactive by default with a no-op start. Subclasses override both and fire
 * changeEvent.
 */
package football;

import rs.lib.mp.event.Signal;
import rs.lib.mp.gl.ui.UiControl;

public class BadgeItem extends UiControl {
   public final Signal<Object> changeEvent = new Signal<>(false);

   public boolean isActive() {
      return false;
   }

   public void start() {
   }
}
