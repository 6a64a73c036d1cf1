/*
 * Shows a holiday image with a day count relative to a holiday date chosen per location, and
 * reports itself active only within a window around that date. The constructor builds the image
 * and label, scales the image to the label's height, and subscribes to moment changes and day
 * changes. Both of those paths call update, which recomputes visibility and the label text.
 * doDispose removes both listeners. The static debugForce flag shows both parts regardless of the
 * date.
 */
package football;

import app.format.LandscapeContentFragment;
import app.landscape.core.TextField;
import app.landscape.core.TextFieldFactory;
import app.time.Calendar2;
import app.time.CalendarFactory;
import app.core.TimeUtils;

import java.util.Calendar;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TextShadow;
import rs.lib.mp.gl.ui.UiStyleRegistry;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.TextureAtlas;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;

public class HolidayBadge extends BadgeItem {
   private LandscapeContentFragment host;
   private Bitmap2 holyImage;
   private TextField dateLabel;
   private boolean visible = false;
   private float labelHeight;
   /**
    * When set, the image and label are both shown whatever the date, and the delta is measured
    * from the moment's local time instead of the current local clock.
    */
   public static boolean debugForce;
   private EventListener onDayChanged = new EventListener<Event>() {
      @Override
      public void onEvent(Event it) {
         HolidayBadge.this.update();
      }
   };
   private EventListener onMomentChanged = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
         // Only deltas flagged all trigger an update; partial moment changes are ignored here.
         if (((MomentModelDelta) e.data).all) {
            HolidayBadge.this.update();
         }

      }
   };

   public HolidayBadge(LandscapeContentFragment host) {
      super();
      this.host = host;
      TextureAtlas atlas = CoreStage.getThreadInstance().getUiAtlas();
      this.holyImage = new Bitmap2(atlas.findRegion("holy"), false);
      this.addChild(this.holyImage);
      UiStyleRegistry rv = host.getLandscapeView().getHud().getStage().getUiManager().getStyleRegistry();
      TextField label = TextFieldFactory.INSTANCE.createDefault(rv.getTimeFontStyle());
      label.setText("?");
      label.alignment = 0;
      TextShadow shadow = new TextShadow(8947848, 0.8F);
      shadow.offsetY = 2.0F;
      shadow.offsetX = 2.0F;
      label.setShadow(shadow);
      this.addChild(label);
      this.dateLabel = label;
      this.labelHeight = this.dateLabel.getHeight() * 0.89F;
      // Scales the image so that 80% of its height matches 89% of the label height. For example, a
      // 40px label and a 50px image give 35.6 / 40 = 0.89.
      float scale = this.labelHeight / (this.holyImage.getHeight() * 0.8F);
      this.holyImage.setScaleX(scale);
      this.holyImage.setScaleY(scale);
      MomentModel mm = host.getGlModel().getMomentModel();
      mm.onChange.addListener(this.onMomentChanged);
      mm.day.onChange.addListener(this.onDayChanged);
      this.update();
   }

   private void update() {
      MomentModel mm = this.host.getGlModel().getMomentModel();
      float timeZone = mm.moment.getTimeZone();
      long now = TimeUtils.localNow(timeZone);
      if (debugForce) {
         now = mm.moment.getLocalTime();
      }

      // December 24th, or December 31st for CIS locations
      Calendar2 c = CalendarFactory.create();
      c.clear();
      // The calendar starts from the current local time, so the year is kept while the month and
      // day are overwritten.
      c.setTimeInMillis(TimeUtils.localNow(timeZone));
      c.set(Calendar.MONTH, Calendar.DECEMBER);
      c.set(Calendar.DAY_OF_MONTH, 24);
      if (mm.location.getInfo().isCis()) {
         c.set(Calendar.MONTH, Calendar.DECEMBER);
         c.set(Calendar.DAY_OF_MONTH, 31);
      }

      // diff is the day delta between the holiday date and now as deltaDays computes it. The image
      // shows for diff -1 to 7 and the number only for 1 to 7, so a diff of 0 or -1 shows the
      // image without a number.
      long diff = TimeUtils.deltaDays(c.getTimeInMillis(), now);
      boolean showImage = diff >= -1L && diff <= 7L || debugForce;
      // isActive returns this field; nothing here fires changeEvent, so the container only reads
      // it when start runs.
      this.visible = showImage;
      this.holyImage.setVisible(showImage);
      showImage = diff > 0L && diff <= 7L || debugForce;
      this.dateLabel.setVisible(showImage);
      if (showImage) {
         this.dateLabel.setText("" + diff);
      }

      this.invalidate();
   }

   @Override
   public boolean isActive() {
      return this.visible;
   }

   @Override
   protected void doDispose() {
      MomentModel mm = this.host.getGlModel().getMomentModel();
      mm.day.onChange.removeListener(this.onDayChanged);
      mm.onChange.removeListener(this.onMomentChanged);
      super.doDispose();
   }

   @Override
   protected void doLayout() {
      this.holyImage.setX(0.0F);
      this.holyImage.setY(0.0F);
      // The label is centred on 45% of the image width and raised by 20% of the image height. The
      // badge takes only the image's size, so the label can extend beyond its bounds.
      this.dateLabel.setX(this.holyImage.getWidth() * 0.45F - this.dateLabel.getWidth() / 2.0F);
      this.dateLabel.setY(-this.holyImage.getHeight() * 0.2F);
      this.setSize(this.holyImage.getWidth(), this.holyImage.getHeight());
   }
}
