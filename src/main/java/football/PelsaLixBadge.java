/*
 * Shows an egg-hunt badge: an egg image, the count of eggs still missing, and a pulsing bulb that
 * appears when an idle timer ticks after the last count change. The badge is active while the hunt
 * button in the landscape model is enabled, and update fires changeEvent when that flips. While on
 * stage it listens to the hunt model. A changed missing count restarts the timer and hides the
 * bulb, and a count of 0 or 14 posts a completion or first-egg task. Touching the badge offers a
 * restart when none are missing, or shows a hint toward the landscape holding the next egg.
 * Dialogs and tooltips are handed off through task runners and thread controllers.
 */
package football;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.guide.GuideTooltipController;
import app.guide.LandscapeButton;
import app.landscape.core.TextField;
import app.landscape.core.TextFieldFactory;
import app.observable.LandscapeContext;
import app.prompt.SystemContext;
import settings.AppSettings;
import app.time.IdleTimer;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TextShadow;
import rs.lib.mp.gl.display.TouchManager;
import rs.lib.mp.gl.ui.UiStyleRegistry;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.InputEvent;
import rs.lib.mp.pixi.TextureAtlas;

import yo.app.R;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public class PelsaLixBadge extends BadgeItem {
   private LandscapeContentFragment host;
   private Bitmap2 eggImage;
   private TextField countLabel;
   /**
    * Mirrors pelsaLixPanel.isEnabled and is what isActive returns.
    */
   private boolean enabled = false;
   /**
    * Restarted with a 30000 duration whenever missing eggs remain after a count change or stage
    * add; its tick enables the idea bulb.
    */
   private IdleTimer timer;
   /**
    * Last known missing-egg count. At 0 the count label is hidden and touching switches to the
    * play-again dialog.
    */
   private int eggsMissing;
   private IdeaBulb ideaBulb;
   private final EventListener onDayChanged = new EventListener<Event>() {
      @Override
      public void onEvent(Event it) {
         PelsaLixBadge.this.update();
      }
   };
   /**
    * Acts only when the model's missing count differs from the stored one, so notifications
    * without a count change leave the timer and bulb untouched.
    */
   private EventListener onEggCountChanged = new EventListener<Event>() {
      // Resets the license trial start, shows the all-found dialog and logs completion. It runs as
      // a task posted to the system task runner, not inside the model callback.
      private Unit completeHunt() {
         YoModel.INSTANCE.getLicenseManager().resetTrialStart();
         PelsaLixBadge.this.showFoundDialog();
         Map<String, String> params = new HashMap<>();
         params.put("action", "complete");
         AnalyticsFacade.logEvent("pelsaLix", params);
         return null;
      }

      private Unit logFirstEggFound() {
         Map<String, String> params = new HashMap<>();
         params.put("action", "firstEggFound");
         AnalyticsFacade.logEvent("pelsaLix", params);
         return null;
      }

      @Override
      public void onEvent(Event e) {
         int missing = PelsaLixBadge.this.getPelsaLixModel().findMissingEggsCount();
         if (PelsaLixBadge.this.eggsMissing == missing) {
            return;
         }
         PelsaLixBadge.this.eggsMissing = missing;
         // The timer is stopped first and restarted only while eggs remain, so finishing the hunt
         // leaves no pending bulb tick.
         PelsaLixBadge.this.timer.stop();
         if (missing != 0) {
            PelsaLixBadge.this.restartIdleTimer();
         }
         // Any progress hides the bulb until the restarted timer ticks again.
         PelsaLixBadge.this.ideaBulb.setEnabled(false);
         if (missing == 0) {
            SystemContext.getInstance().getTaskRunner().post(() -> completeHunt());
         } else if (missing == 14) {
            // 14 eggs left means the first egg has just been found
            SystemContext.getInstance().getTaskRunner().post(() -> logFirstEggFound());
         }
         PelsaLixBadge.this.update();
      }
   };
   /**
    * When an egg is found and the next missing egg lies in another landscape, points the user
    * there. Nothing happens if none is missing or the next one is in the current landscape.
    */
   private EventListener onEggFound = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
         String landscapeId = PelsaLixBadge.this.host.getLandscapeView().getHud().getLandscape().requireInfo().getId();
         Egg nextMissing = PelsaLixBadge.this.getPelsaLixModel().findNextMissingEgg(landscapeId);
         if (nextMissing != null && !Intrinsics.areEqual(nextMissing.landscapeId, landscapeId)) {
            PelsaLixBadge.this.scheduleLandscapeHint();
         }
      }
   };
   private EventListener onEnabledChanged = new EventListener<Event>() {
      @Override
      public void onEvent(Event it) {
         PelsaLixBadge.this.update();
      }
   };
   /**
    * With nothing missing, offers a restart. Otherwise it shows a tooltip hint if the next egg's
    * landscape differs from the current one, or an idea dialog if it does not.
    */
   private final TouchManager.Handler touchHandler = new TouchManager.Handler() {
      private Unit playAgain() {
         PelsaLixBadge.this.showPlayAgainDialog();
         return null;
      }

      @Override
      public void handle(InputEvent e) {
         if (PelsaLixBadge.this.eggsMissing == 0) {
            SystemContext.getInstance().getTaskRunner().post(() -> playAgain());
            return;
         }
         String landscapeId = PelsaLixBadge.this.host.getLandscapeView().getHud().getLandscape().requireInfo().getId();
         Egg nextMissing = PelsaLixBadge.this.getPelsaLixModel().findNextMissingEgg(landscapeId);
         if (nextMissing != null && !Intrinsics.areEqual(nextMissing.landscapeId, landscapeId)) {
            PelsaLixBadge.this.scheduleLandscapeHint();
         } else {
            PelsaLixBadge.this.showCurrentHint();
         }
      }
   };
   private TouchManager touchManager = new TouchManager();
   /**
    * Fired by the idle timer's tick; this is the only place the bulb is enabled after
    * construction.
    */
   private final EventListener onPanelEnabled = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
         PelsaLixBadge.this.ideaBulb.setEnabled(true);
      }
   };

   public PelsaLixBadge(LandscapeContentFragment host) {
      super();
      this.host = host;
      TextureAtlas atlas = CoreStage.getThreadInstance().getUiAtlas();
      // The touch target is at least 48 × density pixels each way, even if the scaled egg is
      // smaller.
      setMinTouchWidth(AppSettings.getDensity() * 48.0F);
      setMinTouchHeight(AppSettings.getDensity() * 48.0F);
      Bitmap2 image = new Bitmap2(atlas.findRegion("egg"), false);
      boolean tablet = AppSettings.DeviceType.isTablet();
      // Egg scale is 0.5, or 0.75 on tablets; the bulb copies the egg's scale below so both images
      // match.
      float scale = 0.5F;
      if (tablet) {
         scale = (float) (0.5F * 1.5);
      }
      image.setScaleX(scale);
      image.setScaleY(scale);
      this.eggImage = image;
      this.addChild(this.eggImage);
      UiStyleRegistry rv = host.getLandscapeView().getStage().getUiManager().getStyleRegistry();
      TextField label = TextFieldFactory.INSTANCE.createDefault(rv.getTimeFontStyle());
      label.setText("?");
      label.alignment = 0;
      TextShadow shadow = new TextShadow(8947848, 0.8F);
      shadow.offsetY = 2.0F;
      shadow.offsetX = 2.0F;
      label.setShadow(shadow);
      this.addChild(label);
      this.countLabel = label;
      LandscapeContext context = host.getLandscapeView().getHud().getLandscapeModel();
      this.ideaBulb = new IdeaBulb(context.ticker);
      this.addChild(this.ideaBulb.bulb);
      float s = this.eggImage.getScale();
      this.ideaBulb.bulb.setScaleX(s);
      this.ideaBulb.bulb.setScaleY(s);
      // IdeaBulb starts enabled and pulsing. Disabling it here hides it until a later
      // setEnabled(true).
      this.ideaBulb.setEnabled(false);
      // The timer is created here but only started by restartIdleTimer.
      this.timer = new IdleTimer(16L, 1);
      this.timer.onTick.addListener(this.onPanelEnabled);
      this.setInteractive(true);
      // Routes touches on this badge to touchHandler; touchManager is disposed in doDispose.
      this.touchManager.add(this, this.touchHandler);
      // Day and enabled-change listeners stay for the badge's lifetime and are removed in
      // doDispose, unlike the model listeners added in doStageAdded.
      host.getGlModel().getMomentModel().day.onChange.addListener(this.onDayChanged);
      this.getPelsaLixModel().onEnabledChange.addListener(this.onEnabledChanged);
   }

   private static void dismissOnButtonClick(Dialog dialog, View view) {
      dialog.dismiss();
   }

   private static void dismissOnImageClick(Dialog dialog, View view) {
      dialog.dismiss();
   }

   /**
    * Shows a guide tooltip with the hint text, anchored to the header's icon controller.
    */
   private Unit openLandscapeMenu(String text) {
      LandscapeButton button = this.host.getLandscapeView().getHud().getHeader().getIconController();
      GuideTooltipController c = new GuideTooltipController(button, null);
      c.setLabelText(text);
      c.show();
      return null;
   }

   private Unit showLandscapeHint(String landscapeId) {
      String text = this.buildLandscapeHint(landscapeId);
      // The hint text is built on the calling thread, then the tooltip is opened through the
      // thread controller, either now or later.
      this.getThreadController().runNowOrLater(() -> openLandscapeMenu(text));
      return null;
   }

   private Unit showIdeaDialog(String landscapeId) {
      String hint = this.buildLandscapeHint(landscapeId);
      String header = Localizer.translate("Idea");
      // Falls back to ":(" when the hint is null.
      String content = hint == null ? ":(" : hint;
      AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
      builder.setTitle(header).setMessage(content).setCancelable(true);
      builder.create().show();
      return null;
   }

   /**
    * Runs on the GL thread and skips the restart if the badge was disposed before the posted task
    * ran.
    */
   private Unit restartHunt() {
      if (this.isDisposed()) {
         return null;
      }
      this.getPelsaLixModel().restart();
      return null;
   }

   /**
    * Logs the restart, then posts the model restart to the GL thread controller.
    */
   private void onRestartClicked(DialogInterface dialog, int which) {
      Map<String, String> params = new HashMap<>();
      params.put("action", "restart");
      AnalyticsFacade.logEvent("pelsaLix", params);
      this.host.getGlThreadController().post(() -> restartHunt());
   }

   private void showFoundDialog() {
      String title = Localizer.translate("You have found all the eggs!");
      String text = Localizer.translate("Good job.") + "\n";
      // Free-license users also see a line naming the 7-day no-advertising reward.
      String description = YoModel.INSTANCE.getLicenseManager().isFree()
              ? text + "\n" + Localizer.translate("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7") : text;
      AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
      View view = LayoutInflater.from(this.host.getContext()).inflate(R.layout.top_image_dialog_layout, null);
      ((TextView) view.findViewById(R.id.title)).setText(title);
      ((TextView) view.findViewById(R.id.description)).setText(description);
      builder.setView(view).setCancelable(true);
      Dialog dialog = builder.create();
      ((Button) view.findViewById(R.id.button)).setOnClickListener(v -> dismissOnButtonClick(dialog, v));
      ImageView image = (ImageView) view.findViewById(R.id.image);
      image.setImageDrawable(ResourcesCompat.getDrawable(this.host.getActivity().getResources(), R.drawable.egg_hunt_512, null));
      image.setOnClickListener(v -> dismissOnImageClick(dialog, v));
      // the image is hidden in landscape orientation on phones
      image.setVisibility(this.host.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && AppSettings.DeviceType.isPhone() ? View.GONE : View.VISIBLE);
      // Touches outside the dialog do not close it; the button and the image both dismiss it.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }

   private void scheduleLandscapeHint() {
      String landscapeId = this.findNextEggLandscapeId();
      // Unlike showCurrentHint, this runs now or later instead of always posting.
      SystemContext.getInstance().getTaskRunner().runNowOrLater(() -> showLandscapeHint(landscapeId));
   }

   private void showCurrentHint() {
      String landscapeId = this.findNextEggLandscapeId();
      SystemContext.getInstance().getTaskRunner().post(() -> showIdeaDialog(landscapeId));
   }

   private void showPlayAgainDialog() {
      String title = Localizer.translate("Easter egg hunt");
      String message = Localizer.translate("Play again?");
      AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getContext());
      builder.setTitle(title).setMessage(message).setCancelable(true);
      builder.setPositiveButton(Localizer.translate("Yes"), (dialog, which) -> onRestartClicked(dialog, which));
      builder.create().show();
   }

   private void restartIdleTimer() {
      this.timer.reset();
      this.timer.setDuration(30000L);
      this.timer.start();
   }

   /**
    * Syncs enabled with the hunt button's state and dispatches a BadgeEvent only on a change,
    * which BadgeContainer uses to re-nest the badge. It then shows the count label only when eggs
    * are missing: 3 missing shows "3", and 0 hides the label.
    */
   private void update() {
      this.host.getGlModel().getMomentModel();
      boolean nextEnabled = this.host.getLandscapeView().getHud().getLandscapeModel().getPelsaLixButton().isEnabled();
      if (this.enabled != nextEnabled) {
         this.enabled = nextEnabled;
         BadgeEvent e = new BadgeEvent(this);
         this.changeEvent.dispatch(e);
      }

      boolean visibility = this.eggsMissing != 0;
      this.countLabel.setVisible(visibility);
      if (visibility) {
         this.countLabel.setText(String.valueOf(this.eggsMissing));
      }

      this.invalidate();
   }

   /**
    * Returns null when the model finds no next missing egg for the current landscape id; otherwise
    * returns that egg's landscape id.
    */
   private String findNextEggLandscapeId() {
      String landscapeId = this.host.getLandscapeView().getHud().getLandscape().requireInfo().getId();
      Egg hintEgg = this.getPelsaLixModel().findNextMissingEgg(landscapeId);
      if (hintEgg == null) {
         return null;
      } else {
         String id = hintEgg.landscapeId;
         return id == null ? null : id;
      }
   }

   private String buildLandscapeHint(String landscapeId) {
      // Looks up the landscape's manifest name, translates it, and inserts it into the localized
      // sentence.
      return Localizer.format("Look for eggs in {0} landscape", Localizer.translate(LandscapeInfoCollection.get(landscapeId).getManifest().getName()));
   }

   private PelsaLixModel getPelsaLixModel() {
      return this.host.getLandscapeView().getHud().getLandscapeModel().getPelsaLixModel();
   }

   @Override
   public boolean isActive() {
      return this.enabled;
   }

   @Override
   protected void doDispose() {
      this.host.getGlModel().getMomentModel().day.onChange.removeListener(this.onDayChanged);
      this.getPelsaLixModel().onEnabledChange.removeListener(this.onEnabledChanged);
      this.touchManager.dispose();
      super.doDispose();
   }

   @Override
   protected void doLayout() {
      // Uses the stage UI scale as density. The egg is lifted by 2.5 scale units, the count sits
      // right of it and is centred on its middle, and the bulb sits at the egg's left edge,
      // centred on the same middle.
      float density = this.getStage().getUiManager().getScale();
      this.eggImage.setX(0.0F);
      this.eggImage.setY(-2.5F * density);
      float padding = density * 0.0F;
      this.countLabel.setX(this.eggImage.getWidth() + padding);
      this.countLabel.setY(this.eggImage.getY() + this.eggImage.getHeight() / 2.0F - this.countLabel.getHeight() / 2.0F);
      Bitmap2 bulb = this.ideaBulb.bulb;
      bulb.setX(this.eggImage.getX());
      bulb.setY(this.eggImage.getY() + this.eggImage.getHeight() / 2.0F - bulb.getHeight() / 2.0F);
      // Width covers the egg and the label; height covers only the egg.
      this.setSize(this.eggImage.getWidth() + padding + this.countLabel.getWidth(), this.eggImage.getHeight());
      super.doLayout();
   }

   @Override
   protected void doStageAdded() {
      // Model listeners are attached only while on stage and removed in doStageRemoved. The count
      // is read afresh, so changes made while off stage show up before update runs.
      PelsaLixModel model = this.getPelsaLixModel();
      model.onChange.addListener(this.onEggCountChanged);
      model.onEggFound.addListener(this.onEggFound);
      this.eggsMissing = model.findMissingEggsCount();
      if (this.eggsMissing != 0) {
         this.restartIdleTimer();
      }

      this.update();
   }

   @Override
   protected void doStageRemoved() {
      this.getPelsaLixModel().onChange.removeListener(this.onEggCountChanged);
      this.getPelsaLixModel().onEggFound.removeListener(this.onEggFound);
      // Leaving the stage hides the bulb and stops the timer, so no tick can enable the bulb while
      // off stage.
      this.ideaBulb.setEnabled(false);
      this.timer.stop();
   }

   @Override
   public void start() {
      // Only refreshes state; the model listeners and the missing count come from doStageAdded.
      this.update();
   }
}
