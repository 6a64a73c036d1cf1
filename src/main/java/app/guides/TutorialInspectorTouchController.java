/*
 * Runs the "touch the inspector" tutorial. A finger sprite on the stage and a text balloon in the
 * HUD point at the temperature indicator while the inspector folder blinks, until the folder's
 * action fires. start() subscribes to moment, folder, timer, layout and resize events and builds
 * the hint, and each event re-runs updateVisibility or updateHintPosition. Completion logs an
 * analytics event, posts the completed flag to the task runner and calls dispose. dispose, also
 * reached through stop(), removes every subscription and both sprites, then enqueues null on
 * finishedSignal.
 */
package app.guides;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.debugpanel.AppGlView;
import app.format.LandscapeContentFragment;
import app.holder.DeferredQueue;
import app.hud.BaseHudView;
import app.hud2.LandscapeScreen;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.time.IdleTimer;

import kotlin.Unit;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.ValidatedBox;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.mp.model.options.GeneralOptions;

public class TutorialInspectorTouchController {
	private LandscapeContentFragment host;
	private boolean started;
	private InspectorFolder inspectorFolder;
	private TemperatureIndicator temperatureIndicator;
	/**
	 * finger sprite which instructs to tap
	 */
	private DisplayObjectContainer fingerSprite;
	/**
	 * balloon sprite, instructing the user to touch temperature
	 */
	private Button2 balloon;
	private float scale;

	/**
	 * Non-null only after start() has passed the indicator check; dispose treats null as never
	 * started and returns without undoing anything or signalling.
	 */
	private IdleTimer blinkTimer;

	/**
	 * Receives a null item whenever dispose gets past its blinkTimer check, marking the end of the
	 * tutorial.
	 */
	public DeferredQueue finishedSignal = new DeferredQueue<>();

	public TutorialInspectorTouchController(LandscapeContentFragment host) {
		this.host = host;
	}

	/**
	 * The completed flag is written later on the task runner, while dispose runs right away on the
	 * calling thread.
	 */
	private void completeTutorial() {
		AnalyticsFacade.logEvent("tut_inspector_touch_done", null);
		SystemContext.getInstance().getTaskRunner().post(() -> markTutorialComplete());
		dispose();
	}

	private void dispose() {
		if (blinkTimer == null) {
			return;
		}
		blinkTimer.stop();
		blinkTimer.onTick.remove(blinkListener);
		inspectorFolder.setAlpha(1f);	

		Moment moment = host.getGlModel().getMomentModel().moment;
		inspectorFolder.getOnAction().remove(onFolderAction);
		moment.getOnChange().remove(onMomentChange);
		AppGlView landscapeView = host.getLandscapeView();
		ValidatedBox validated = landscapeView.getHud();
		Stage stage = landscapeView.getStage();
		validated.getOnAfterLayout().remove(onLayoutAfter);
		temperatureIndicator.onResize.remove(onTemperatureResize);
		temperatureIndicator.onExpandableChange.remove(onExpandableChange);
		stage.onResize.remove(onStageResize);
		landscapeView.getHud().getOnAfterLayout().remove(onViewportLayout);
		if (fingerSprite != null) {
			stage.removeChild(fingerSprite);
			fingerSprite = null;
		}
		if (balloon != null) {
			balloon.parent.removeChild(balloon);
			balloon = null;
		}
		finishedSignal.enqueue(null);
	}

	private static Unit markTutorialComplete() {
		GeneralOptions.INSTANCE.setTutorialInspectorComplete(true);
		return null;
	}

	public void stop() {
		dispose();
	}

	public void start() {
		// A repeated start is only logged; it still runs every step again.
		if (started) {
			Log2.info("TutorialInspectorTouchController.start() for the second time");
		}
		started = true;
		AnalyticsFacade.logEvent("tut_inspector_touch_start", null);

		BaseHudView view = this.host.getLandscapeView().getHud();
		temperatureIndicator = view.getInspectorFolderController().getTemperatureIndicator();
		// Without an indicator nothing is subscribed and blinkTimer stays null, so a later stop()
		// does nothing.
		if (temperatureIndicator == null)
			return;

		Moment moment = host.getGlModel().getMomentModel().moment;
		moment.getOnChange().add(onMomentChange);
		inspectorFolder = view.getInspectorFolderController().getFolder();
		inspectorFolder.getOnAction().add(onFolderAction);
		// 1000 / 60 is 16 in integer arithmetic; alpha comes from the wall clock, so this period
		// only sets how often alpha is refreshed.
		blinkTimer = new IdleTimer(1000 / 60);
		blinkTimer.onTick.add(blinkListener);
		blinkTimer.start();
		this.createHint();
	}

	private EventListener onMomentChange = (event) -> {
		updateVisibility();
	};

	/**
	 * Called after the HUD layout is done
	 */
	private EventListener onLayoutAfter = (event) -> {
		updateHintPosition();
	};

	private EventListener onTemperatureResize = (event) -> {
		updateHintPosition();
	};

	private EventListener onExpandableChange =  (event) -> {
		updateVisibility();
	};

	private EventListener onFolderAction = (event) -> {
		completeTutorial();
	};

	private EventListener onStageResize = (event) -> {
		updateHintPosition();
	};

	private EventListener onViewportLayout = (event) -> {
		updateVisibility();
	};

	private EventListener blinkListener = new EventListener<Event2>() {

		@Override
		public void onEvent(Event2 event) {
			// t is the position within the current wall-clock second, from 0 to 0.999. alpha = |t
			// - 0.5| * 1.6 + 0.2 is 1.0 at t = 0, falls to 0.2 at t = 0.5 and climbs back near
			// 1.0, so the folder fades and returns once per second.
			float t = (float)(System.currentTimeMillis() % 1000) / 1000;
			float alpha = Math.abs(t - 0.5f) * 0.8f * 2f + 0.2f;
			inspectorFolder.setAlpha(alpha);
		}
	};


	/**
	 * Needs fingerSprite and balloon to be non-null. The listeners that call it are added only
	 * after both exist and are removed in dispose before both are nulled.
	 */
	private void updateHintPosition() {
		if (!fingerSprite.isVisible()) return;
		if (temperatureIndicator.parent == null) return;
		
		AppGlView landscapeView = host.getLandscapeView();
		Stage stage = landscapeView.getStage();
		LandscapeScreen landscape = landscapeView.getHud();

		// position:
		float uiScale = stage.getUiManager().getScale();
		temperatureIndicator.validate();
		// The bottom centre of the indicator, 2 UI-scale units lower, is converted from the
		// indicator's parent space to global and then to the finger's parent space; the pivot (72,
		// 0) set in createHint puts that local point of the sprite there.
		Point2 p = new Point2(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + uiScale * 2);
		temperatureIndicator.parent.localToGlobal(p, p);
		fingerSprite.parent.globalToLocal(p, p);
		fingerSprite.setX(p.x);
		fingerSprite.setY(p.y);

		balloon.apply();
		// The label width cap is min(stage width - 10 * uiScale, 300 * uiScale), for example
		// min(980, 600) = 600 for a 1000-wide stage at uiScale 2. The second apply makes getWidth
		// reflect the cap before centring.
		balloon.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * uiScale, 300 * uiScale));
		balloon.invalidate();// label size changed
		balloon.apply();
		int x = (int)(stage.getWidth() / 2 - balloon.getWidth() / 2);
		// HUD height plus 25 * uiScale, truncated to int, plus 50 * uiScale; height 100 at uiScale
		// 2 gives 150 + 100 = 250.
		int y = (int)((int)(landscape.getHud().getHeight() + 25 * uiScale) + 50 * uiScale);
		balloon.setX(x);
		balloon.setY(y);
	}

	private void createHint() {
		AppGlView landscapeView = host.getLandscapeView();
		BaseHudView hud = landscapeView.getHud();
		Stage stage = landscapeView.getStage();
		UiManager uiManager = stage.getUiManager();
		float uiScale = uiManager.getScale();
		scale = ScaleUtil.getScale();
		if (temperatureIndicator == null) {
			Log2.warning("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
			return;
		}
		
		fingerSprite = host.getTextureAtlas().requireImage("finger");
		fingerSprite.setPivotX(72);
		fingerSprite.setPivotY(0);
		fingerSprite.setScaleX(scale * uiScale);
		fingerSprite.setScaleY(scale * uiScale);
		stage.addChild(fingerSprite);

		Button2 balloon = new Button2();
		balloon.setAlphaStyle("alpha");
		balloon.setColorStyle("color");
		balloon.setEnabled(false);
		balloon.fontStyle = uiManager.getTheme().getFontStyle();
		balloon.setHudReadConflict(hud.getHudReadConflict());
		this.balloon = balloon;
		hud.addChild(balloon);

		String text = Localizer.translate("Tap the temperature to reveal weather information");
		balloon.setText(text);
		
		stage.onResize.add(onStageResize);

		updateHintPosition();

		hud.getOnAfterLayout().add(onLayoutAfter);
		temperatureIndicator.onResize.add(onTemperatureResize);
		temperatureIndicator.onExpandableChange.add(onExpandableChange);
		landscapeView.getHud().getOnAfterLayout().add(onViewportLayout);
		updateVisibility();
	}

	private void updateVisibility() {
		if (fingerSprite == null) return;
		Moment moment = host.getGlModel().getMomentModel().moment;
		AppGlView landscapeView = host.getLandscapeView();
		BaseHudView hud = landscapeView.getHud();
		ValidatedBox viewport = landscapeView.getHud();

		InspectorFolder folder = hud.getInspectorFolderController().getFolder();
		// Shown only while the indicator is expandable, the folder is closed, time is live and the
		// UI layer is visible.
		boolean v = temperatureIndicator.isExpandable() && !folder.isOpen() && moment.isLive() && viewport.isVisible();
		// Returns early when visibility is unchanged. Repositioning comes after setVisible because
		// updateHintPosition skips a hidden hint. Blinking runs only while the hint is shown, and
		// the folder alpha goes back to 1 when it is hidden.
		if (fingerSprite.isVisible() == v) return;
		fingerSprite.setVisible(v);
		balloon.setVisible(v);
		updateHintPosition();
		blinkTimer.setActive(v);
		if (!v) {
			inspectorFolder.setAlpha(1f);
		}
	}
}
