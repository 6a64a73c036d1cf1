/*
 * Runs an on-screen tutorial that teaches swiping through time and then returning to live time.
 * start adds a finger sprite, a swipe arrow and a hint label to the HUD, and subscribes to layout,
 * gesture, moment and locale events. The step moves from STEP_SWIPE to STEP_SECOND_SWIPE on the
 * first swipe of two hours or more, to STEP_LIVE on the second, and to STEP_DONE when the moment
 * becomes live. An IdleTimer drives advanceStep, which animates the finger during the swipe steps
 * and tears everything down once done. stopTutorial unhooks everything and dispatches
 * finishedSignal, and release, cancel and resetTutorial all go through it.
 */
package app.guides;

import app.debug2.Localizer;
import app.debugpanel.AppGlView;
import settings.AppSettings.DeviceType;
import app.format.LandscapeContentFragment;
import app.holder.DeferredQueue;
import app.hud.BaseHudView;
import app.prompt.Log2;
import app.time.IdleTimer;

import kotlin.Unit;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.gl.ui.PressableHighlight;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.mp.gl.landscape.core.TouchController;

public class TimeSwipeTutorialController {
	private static int STEP_NONE = 0;
	private static int STEP_SWIPE = 1;
	private static int STEP_SECOND_SWIPE = 2;
	private static int STEP_LIVE = 3;
	private static int STEP_DONE = 4;
	/**
	 * Freezes the animation: the timer is never started, the arrow stays fully opaque and the
	 * finger holds one phase of its slide.
	 */
	public boolean staticMode;
	private Bitmap2 fingerSprite;
	private Bitmap2 arrowSprite;
	private Button2 hintLabel;
	private LandscapeContentFragment host;
	/**
	 * Base sprite scale from ScaleUtil, multiplied by the stage's dp scale wherever a sprite scale
	 * is set.
	 */
	private float scale;
	/**
	 * Never cleared, so a second start, such as the one resetTutorial makes, logs an error but
	 * still proceeds.
	 */
	private boolean started;
	/**
	 * Set only by completeTutorial and never cleared, so it survives resetTutorial.
	 */
	private boolean finished;

	private EventListener onLayoutListener = (EventListener<Event2>) (e)-> onLayout(e);

	private IdleTimer stepTimer;
	private EventListener onTimerTick = (EventListener<Event2>) (e)->  onTimerTick(e);

	private EventListener onLiveListener = (EventListener<Event2>) (e)->  onDismiss(e);

	/**
	 * Dispatched with null at the end of each stopTutorial call that finds a timer.
	 */
	public DeferredQueue finishedSignal = new DeferredQueue();
	private int step;
	/**
	 * Reference time for the finger's 4000 ms slide cycle.
	 */
	private long startTime;
	/**
	 * Moment time captured at gesture start; 0 means no gesture start has been seen yet.
	 */
	private long lastMomentTime;
	/**
	 * Counts swipes of two hours or more; the second one ends the swipe steps.
	 */
	private int swipeCount;
	private EventListener onMomentChanged = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            // Acts only in STEP_LIVE, so returning to live time earlier does not complete the
            // tutorial.
            if(step == STEP_LIVE) {
				Moment moment = host.getGlModel().getMomentModel().moment;
				if(moment.isLive()) {
					completeTutorial();
				}
            }
        }
    };

	private EventListener localeChangeListener = new EventListener<Event2>() {
		private void refreshViews() {
			updateHint();
			positionViews();
		}

        @Override
        public void onEvent( Event2 e) {
            // Deferred to the host's task queue, so the label text and layout are refreshed
            // outside the locale callback.
            host.getDeferredTasks().post( ()-> { refreshViews(); return Unit.INSTANCE; });
        }
    };

	private EventListener gestureStartListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
			// Hidden while the user drags, and animateFinger skips its updates while the finger is
			// invisible.
			fingerSprite.setVisible(false);
			Moment moment = host.getGlModel().getMomentModel().moment;
			lastMomentTime = moment.getLocalTimeMs();
        }
    };

	private EventListener gestureEndListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e2) {
			if (lastMomentTime == 0) return;
			fingerSprite.setVisible(true);
			Moment moment = host.getGlModel().getMomentModel().moment;
			long currentMomentTime = moment.getLocalTimeMs();
			// only swipes of at least two hours count
			float dtHours = (float)(currentMomentTime - lastMomentTime) / (1000 * 3600);
			// Example: a swipe from 10:00 to 13:30 gives 3.5 hours and counts. A backward swipe
			// gives a negative value and never counts.
			if (dtHours < 2) return;
			// The first qualifying swipe switches the hint to the second-swipe text and
			// repositions the views.
			if (swipeCount == 0) {
				step = STEP_SECOND_SWIPE;
				updateHint();
				positionViews();
			}

			swipeCount++;

			if (swipeCount < 2) {
				return;
			}

			// If the moment is already live after the second swipe, there is no later change to
			// live for onMomentChanged to catch, so the tutorial is reported and stopped.
			if (moment.isLive()) {
				Log2.report("TutorialTimeSwipeController, live step missing");
				stopTutorial();
				return;
			}

			// The arrow is removed here because stopTutorial removes it only during the swipe
			// steps.
			removeArrow();
			enterLiveStep();
        }
    };

	public TimeSwipeTutorialController(LandscapeContentFragment host) {
		this.step = STEP_NONE;
		this.host = host;
	}

	private void onLayout(Event2 e) {
		positionViews();
	}

	private void onTimerTick(Event2 e) {
		advanceStep();
	}

	private void onDismiss(Event2 e) {
		stopTutorial();
	}

	private void positionViews() {
		AppGlView owner = host.getLandscapeView();
		BaseHudView hudView = owner.getHud();
		Stage stage = owner.getStage();
		UiManager uiManager = stage.getUiManager();
		float dpScale = uiManager.getDpScale();
		int padding = 5;
		float xShift = 35.0f;
		int stageWidth = stage.getWidth();
		boolean isPortrait = true;
		// A square stage counts as landscape.
		if (stageWidth >= stage.getHeight()) {
			isPortrait = false;
		}

		int fingerX = 0;
		int fingerY = 0;
		if (step == STEP_LIVE){
			UiControl liveButton = hudView.getLiveButtonController().getLiveButton();

			float offset = padding * dpScale;
			// In the live step the finger shows only when the HUD has a live button.
			fingerSprite.setVisible(liveButton != null);
			if (fingerSprite.isVisible()) {
				liveButton.validate();
				// Shifted 35 dp right inside the button's parent at the button's bottom edge,
				// converted to global and then into the finger parent's coordinates, and finally
				// lowered by 5 dp.
				Point2 p = new Point2(xShift * dpScale, liveButton.getY() + liveButton.getHeight());
				liveButton.parent.localToGlobal(p, p);
				p = fingerSprite.parent.globalToLocal(p);
				fingerSprite.setX(p.x);
				fingerSprite.setY(p.y + offset);
			}
		}

		hintLabel.apply();
		// Example: a 400 px wide stage at dp scale 2 gives min(380, 600) = 380 px. The apply,
		// invalidate, apply sequence remeasures the label with the new limit before its size is
		// read below.
		hintLabel.getLabel().setMaxWidth(Math.min((stage.getWidth() - 10 * dpScale), 300 * dpScale));
		hintLabel.invalidate();
		hintLabel.apply();

		if (step == STEP_SWIPE || step == STEP_SECOND_SWIPE) {
			// Centers the label horizontally on the stage.
			fingerX = (int) (stage.getWidth() / 2 - hintLabel.getWidth() / 2);
			UiControl interactiveControl = hudView.getHud();
			float yShiftControl = hudView.getHud().getSwipeController().getPosition();

			// Portrait places the label just below the HUD control. Landscape instead uses the
			// time bar's bottom plus 25 dp on phones or 45 dp on tablets.
			fingerY = (int)interactiveControl.getHeight();
			if (!isPortrait) {
				TimeBar timeBar = hudView.getTimeBarController().getView();
				DeviceType deviceType = DeviceType.INSTANCE;
				if (deviceType.isPhone()) {
					fingerY = (int)(timeBar.getY() + timeBar.getHeight()) + (int)(25 * dpScale);
				} else if (deviceType.isTablet()) {
					fingerY = (int)(timeBar.getY() + timeBar.getHeight()) + (int)(45 * dpScale);
				}

			}

			// Both orientations then add the swipe controller's position and 5 dp of padding, and
			// static mode takes the padding back off.
			fingerY = (int) ((int) (fingerY + yShiftControl) + padding * dpScale);
			if (staticMode) {
				fingerY -= padding * dpScale;
			}
		}
		else if(step == STEP_LIVE) {
			// In portrait the label sits below the finger, aligned with the finger's left edge (x
			// minus pivot times scale). In landscape it sits level with the finger, one finger
			// width further right.
			fingerX = (int) (fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale());
			fingerY = (int) (fingerSprite.getY() + fingerSprite.getHeight() + padding * dpScale);
			if (!isPortrait) {
				fingerX = (int) (fingerSprite.getX() - fingerSprite.getPivotX() * fingerSprite.getScale() + fingerSprite.getWidth());
				fingerY = (int) (fingerSprite.getY());
			}
		}

		// In STEP_DONE the label keeps its last position while it fades out.
		if (step != STEP_DONE) {
			hintLabel.setX(fingerX);
			hintLabel.setY(fingerY);
		}

		// The arrow goes below the label with another 5 dp gap and is centered on the stage.
		fingerY += padding * dpScale + hintLabel.getHeight();
		if (step == STEP_SWIPE || step == STEP_SECOND_SWIPE) {
			arrowSprite.setY(fingerY);
			arrowSprite.setX(stageWidth / 2.0f);
			//to start animation
			advanceStep();
		}
	}

	private void advanceStep() {
		// STEP_DONE is set only by completeTutorial, whose 2000 timer delay gives the hint time to
		// fade before teardown.
		if(step == STEP_DONE) {
			stepTimer.stop();
			stopTutorial();
			return;
		}

		if (step == STEP_SWIPE || step == STEP_SECOND_SWIPE) {
			animateFinger();
		}
	}

	private void animateFinger() {
		Stage stage = host.getLandscapeView().getStage();
		UiManager uiManager = stage.getUiManager();
		int width = stage.getWidth();
		float dpScale = uiManager.getDpScale();
		// A one-second triangle wave from 0 to 1. For example, at 250 ms past the second, |0.25 -
		// 0.5| times 2 gives 0.5, so alpha is 0.75; alpha ranges from 0.5 to 1.
		float timeRatio = Math.abs((float)(System.currentTimeMillis() % 1000) / 1000 - 0.5f);
		timeRatio *= 2;

		float alpha = 0.5f * timeRatio + 0.5f;
		if (staticMode) {
			alpha = 1;
		}

		arrowSprite.setAlpha(alpha);

		long t = System.currentTimeMillis() - startTime;
		float x;
		float y;
		float scale;
		// Skipped while the finger is hidden during a gesture, so the slide pauses.
		if (fingerSprite.isVisible()) {
			x = arrowSprite.getX() - arrowSprite.getWidth() / 2f;
			x += 20 * dpScale;
			float arrowEndX = arrowSprite.getX() + arrowSprite.getWidth() / 2f;
			arrowEndX += 20 * dpScale;
			y = arrowSprite.getY() + arrowSprite.getHeight() / 2f;
			// Phase within a 4000 ms cycle. Up to 0.05 the finger presses at scale 1.3, and up to
			// 0.1 it eases back to 1. Up to 0.7 it slides linearly between points 20 dp right of
			// the arrow's two ends, up to 0.75 it grows back to 1.3, and after that it rests at
			// the end.
			float tm = Math.abs((float)(t % 4000) / 4000);
			if (staticMode) {
				tm = 0.7f;
			}

			scale = 1.3f;
			if (tm < 0.05) {
			} else if (tm < 0.1) {
				scale = 1f + 0.3f * (1f - (tm - 0.05f) / 0.05f);
			} else if (tm < 0.7) {
				// Example: at tm 0.4 the finger is halfway along, since (0.4 - 0.1) / 0.6 = 0.5.
				x = x + (arrowEndX - x) * (tm - 0.1f) / 0.6f;
				scale = 1f;
			} else if (tm < 0.75) {
				x = arrowEndX;
				scale = 1f + 0.3f * (tm - 0.7f) / 0.05f;
			} else {
				x = arrowEndX;
			}

			if (Localizer.rightToLeft) {
				// Mirrored across the stage width to match the flipped arrow in right-to-left
				// layouts.
				x = width - x;
			}

			fingerSprite.setX(x);
			fingerSprite.setY(y);
			// The local scale shadows the field: this.scale is the base scale and scale is the
			// press effect.
			fingerSprite.setScaleX(this.scale * scale * dpScale);
			fingerSprite.setScaleY(this.scale * scale * dpScale);
		}
	}

	private void updateHint() {
		String phrase = "";
		if (step == STEP_SWIPE) {
			phrase = "Swipe the screen to see weather changes over time";
		}
		else if (step == STEP_SECOND_SWIPE) {
			phrase = "And one more time";
		}
		else if (step == STEP_LIVE) {
			phrase = "Press the 'LIVE' button to return to current time";
		}
		else {
			phrase = "Watch weather with pleasure";
		}

		// Each phrase is translated before it is set, including the fallback used for STEP_NONE
		// and STEP_DONE.
		phrase = Localizer.translate(phrase);
		hintLabel.setText(phrase);
	}

	private void completeTutorial() {
		BaseHudView hudView = host.getLandscapeView().getHud();
		PressableHighlight liveButtonSkin = (PressableHighlight)hudView.getLiveButtonController().getLiveButton().getDefaultSkin();
		liveButtonSkin.stopHighlight();

		if (fingerSprite != null) {
			fingerSprite.parent.removeChild(fingerSprite);
			fingerSprite = null;
		}

		// The step becomes STEP_DONE before positionViews runs, so its live-step branches no
		// longer touch the removed finger.
		finished = true;
		step = STEP_DONE;
		hudView.showMessage(Localizer.translate("Watch weather with pleasure"));
		hintLabel.setTargetAlpha(0.0f);
		hintLabel.setAlphaAnimationDuration(1000);
		positionViews();
		// Restarts the stopped timer with a 2000 delay, so its next tick reaches the STEP_DONE
		// branch of advanceStep and tears the tutorial down.
		stepTimer.stop();
		stepTimer.setDelay(2000);
		stepTimer.start();
	}

	private void enterLiveStep() {
		AppGlView owner = host.getLandscapeView();
		BaseHudView hudView = owner.getHud();
		float dpScale = owner.getStage().getUiManager().getDpScale();

		// Stops the finger animation. The timer stays stopped through the live step until
		// completeTutorial restarts it.
		stepTimer.stop();
		step = STEP_LIVE;
		// Undoes the 30-degree tilt set in start.
		fingerSprite.setRotation(0f);
		fingerSprite.setScaleX(scale * dpScale);
		fingerSprite.setScaleY(scale * dpScale);
		PressableHighlight liveButtonSkin = (PressableHighlight)hudView.getLiveButtonController().getLiveButton().getDefaultSkin();
		liveButtonSkin.startHighlight();
		updateHint();
		positionViews();
	}

	private void removeArrow() {
		AppGlView owner = host.getLandscapeView();
		BaseHudView hudView = owner.getHud();
		TouchController touchController = hudView.getLandscapeHost().getTouchController();

		// Unhooking these listeners ends swipe counting. arrowSprite becomes null below, so this
		// runs at most once per start.
		touchController.getOnGestureStart().remove(gestureStartListener);
		touchController.getOnGestureEnd().remove(gestureEndListener);

		arrowSprite.parent.removeChild(arrowSprite);
		arrowSprite = null;
	}

	private void stopTutorial() {
		// The prior step is kept locally because the field is reset first, and the arrow still
		// exists only in the swipe steps.
		int step = this.step;
		this.step = STEP_NONE;
		// A null timer means teardown already ran or start never did, so a repeated call only
		// resets the step.
		if (stepTimer == null) {
			return;
		}

		stepTimer.stop();
		stepTimer.onTick.remove(onTimerTick);
		stepTimer = null;
		AppGlView owner = host.getLandscapeView();
		BaseHudView hudView = owner.getHud();
		hudView.getOnAfterLayout().remove(onLayoutListener);

		if (step == STEP_SWIPE || step == STEP_SECOND_SWIPE) {
			removeArrow();
		}

		if (fingerSprite != null) {
			fingerSprite.parent.removeChild(fingerSprite);
			fingerSprite = null;
		}

		if (hintLabel != null) {
			hintLabel.parent.removeChild(hintLabel);
			hintLabel = null;
		}

		host.getGlModel().getMomentModel().moment.getOnChange().remove(onMomentChanged);
		Localizer.onChange.remove(localeChangeListener);
		// Dispatched on each full teardown, whether the tutorial completed, was cancelled or was
		// reset.
		finishedSignal.dispatch(null);
	}

	public void start() {
		if (started) {
			Log2.error("TutorialTimeSwipeController start() for the second time");
		}

		started = true;
		// Only a controller at STEP_NONE starts; any other step logs a warning and leaves the
		// running tutorial alone.
		if (step != STEP_NONE) {
			Log2.warn("TutorialTimeSwipeController is running");
			return;
		}

		AppGlView owner = host.getLandscapeView();
		BaseHudView hudView = owner.getHud();
		Stage stage = owner.getStage();
		UiManager uiManager = stage.getUiManager();
		float dpScale = uiManager.getDpScale();
		this.scale = ScaleUtil.getScale();
		TextureAtlas atlas = host.getTextureAtlas();
		fingerSprite = atlas.requireImage("finger");
		Bitmap2 b = fingerSprite;
		// Pivot at a fixed point in the finger image with a 30-degree tilt, which enterLiveStep
		// later resets.
		b.setPivotX(72.0f);
		b.setPivotY(7.0f);
		b.setRotation((float)Math.toRadians(30));
		b.setScaleX(scale * dpScale);
		b.setScaleY(scale * dpScale);
		hudView.addChild(fingerSprite);
		
		arrowSprite = atlas.requireImage("swipe_arrow");
		b = arrowSprite;
		b.setPivotX(b.getWidth() / 2);
		b.setScaleX(scale * dpScale);
		// A negative x scale mirrors the arrow for right-to-left layouts, matching the mirrored
		// finger path in animateFinger.
		if (Localizer.rightToLeft) {
			b.setScaleX(- scale * dpScale);
		}
		b.setScaleY(scale * dpScale);
		hudView.addChild(arrowSprite);
		hintLabel = new Button2();

		hintLabel.setAlphaStyle("alpha");
		hintLabel.setColorStyle("color");
		// Disabled so the label shows text without acting as a button.
		hintLabel.setEnabled(false);
		hintLabel.fontStyle = uiManager.getStyleRegistry().getFontStyle();
		hintLabel.setHudReadConflict(hudView.getHudReadConflict());
		hudView.addChild(hintLabel);
		hudView.getOnAfterLayout().add(onLayoutListener);
		step = STEP_SWIPE;
		swipeCount = 0;
		updateHint();
		// Fades in from 0 to full opacity.
		hintLabel.setAlpha(0.0f);
		hintLabel.setTargetAlpha(1.0f);
		TouchController touchController = owner.getHud().getLandscapeHost().getTouchController();
		touchController.getOnGestureStart().add(gestureStartListener);
		touchController.getOnGestureEnd().add(gestureEndListener);
		host.getGlModel().getMomentModel().moment.getOnChange().add(onMomentChanged);

		Localizer.onChange.add(localeChangeListener);
		positionViews();
		// Set after positionViews, whose call to advanceStep has already drawn a first frame.
		startTime = System.currentTimeMillis();
		stepTimer = new IdleTimer(16);
		stepTimer.onTick.add(onTimerTick);
		// Draws the first frame. In static mode, later frames come only from positionViews, which
		// calls advanceStep after each layout.
		advanceStep();
		if (!staticMode) stepTimer.start();
	}

	public void release() {
		stopTutorial();
	}

	/**
	 * Stops a running tutorial and starts it again from its first step (the debug menu's reset).
	 */
	public void resetTutorial() {
		stopTutorial();
		start();
	}

	public void cancel() {
		stopTutorial();
	}

	public boolean isCompleted() {
		return finished;
	}
}
