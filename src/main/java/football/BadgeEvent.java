/*
 * Carries the changed badge for BadgeContainer's listener to read.
 */
package football;

import rs.lib.mp.event.Event;

public class BadgeEvent extends Event {
   public BadgeItem badge;

   public BadgeEvent(BadgeItem badge) {
      super("badge");
      this.badge = badge;
   }
}
