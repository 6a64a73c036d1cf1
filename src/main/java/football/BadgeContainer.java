/*
 * Lays out a row of badges over the landscape HUD and keeps its children in step with which badges
 * are active. doInit builds the holiday, egg-hunt and football badges, and start must come after
 * it, since start walks that list. For each badge, start calls its start, subscribes to its
 * changeEvent and adds it only if it is active. From then on, onChildChanged re-nests a badge
 * whenever it reports a change. A SlideController moves the whole row in or out, and doDispose
 * unhooks and disposes every badge.
 */
package football;

import app.format.LandscapeContentFragment;
import app.hud.BaseHudView;
import app.layout2.RowLayout;
import app.animation.SlideController;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.ui.LayoutContainer;

public class BadgeContainer extends LayoutContainer {
   private final LandscapeContentFragment host;
   private SlideController transition;
   private ArrayList<BadgeItem> badges = new ArrayList<>();
   /**
    * Casts each event to BadgeEvent, so any badge firing changeEvent must pass a BadgeEvent.
    * DisplayUtil.nest receives the badge's current isActive result as its flag.
    */
   private EventListener onChildChanged = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         BadgeItem badge = ((BadgeEvent) event).badge;
         DisplayUtil.nest(BadgeContainer.this, badge, badge.isActive());
      }
   };

   public BadgeContainer(LandscapeContentFragment host) {
      super(createDefaultStyle());
      this.host = host;
      this.transition = new SlideController(this);
   }

   private static RowLayout createDefaultStyle() {
      return new RowLayout();
   }

   @Override
   protected void doDispose() {
      int size = this.badges.size();

      for (int index = 0; index < size; ++index) {
         BadgeItem badge = this.badges.get(index);
         badge.changeEvent.removeListener(this.onChildChanged);
         if (!badge.isDisposed()) {
            badge.dispose();
         }
      }

      this.badges.clear();
      // After dispose, the list is null, so setEnabled and start must not be called again.
      this.badges = null;
      SlideController current = this.transition;
      if (current != null && !current.isFinished()) {
         this.transition.cancel();
         this.transition = null;
      }

      super.doDispose();
   }

   @Override
   protected void doInit() {
      super.doInit();
      this.badges.add(new HolidayBadge(this.host));
      this.badges.add(new PelsaLixBadge(this.host));
      this.badges.add(new FootballWidget(this.host));
   }

   public void setVisibleAnimated(boolean visible) {
      BaseHudView hudView = this.host.getLandscapeView().getHud();
      this.setX(0.0F);
      this.transition.attach(hudView);
      // Mode 1 is used when showing the row and mode 2 when hiding it; X is reset to 0 before the
      // controller is attached and played.
      this.transition.setMode(visible ? 1 : 2);
      this.transition.play();
   }

   /**
    * Off while a game holds the screen: the badges take no touches until it is on again.
    */
   public void setEnabled(boolean value) {
      int size = this.badges.size();
      for (int index = 0; index < size; ++index) {
         this.badges.get(index).setInteractive(value);
      }
   }

   public void start() {
      int size = this.badges.size();

      for (int index = 0; index < size; ++index) {
         BadgeItem badge = this.badges.get(index);
         badge.start();
         badge.changeEvent.addListener(this.onChildChanged);
         if (badge.isActive()) {
            this.addChild(badge);
         }
      }

   }
}
