/*
 * Highlights the report-weather button on the landscape HUD and attaches a tooltip to it, then
 * records the feature as seen if the tooltip closes for a qualifying reason. doStart finishes at
 * once when the feature was already seen, and otherwise defers showButton. showButton hooks
 * listeners onto the button, the HUD layout and the stage event bus, and removeButton unhooks
 * those same listeners. The tooltip field and the layoutReady flag are shared by the listeners and
 * by the show and remove pair. Removal is deferred from doDispose.
 */
package app.guides;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.hud.BaseHudView;
import app.hud.ReportWeatherButton;
import app.prompt.SystemContext;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.gl.ui.PressableHighlight;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.ui.Tooltip;

import kotlin.Unit;

import yo.lib.mp.model.options.GeneralOptions;

public class FixWeatherButtonGuide extends Guide {
	private Tooltip tooltip;
	private boolean layoutReady = false;
	/**
	 * Re-evaluates the tooltip's visibility each time the report button fires its action;
	 * showButton registers it.
	 */
	private EventListener<Event2> refreshListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            tooltip.refreshVisibility();
        }


    };
	/**
	 * Runs after every HUD layout so the tooltip keeps following the button, and skips placement
	 * once the tooltip has no stage.
	 */
	private EventListener positionListener = new EventListener<Event2>() {
        @Override
        public void onEvent( final Event2 e) {
            ReportWeatherButton reportButton = getTutorialHost();
            Rectangle bounds = computeBounds(reportButton);
            if (tooltip.getStage() != null) tooltip.placeNear(bounds);
        }


    };

	/**
	 * Set by the first event on the stage's interaction event bus. A close reason of 1 marks the
	 * feature seen only after this has fired.
	 */
	private EventListener<Event2> readyListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            layoutReady = true;
        }
    };

	private EventListener seenListener = new EventListener() {
        // Posted to the task runner instead of running inside the tooltip's state-change callback;
        // finish is skipped if the guide is no longer running.
        private Unit markSeen(boolean seen) {
            if (seen) GeneralOptions.markFeatureSeen("reportWeatherButton");
            if (isRunning()) finish();
            return null;
        }

        @Override
        public void onEvent(Object event) {
            // the tooltip's close reason decides whether the feature counts as seen
            boolean seen;
            int closeReason = tooltip.closeReason;
            // Reason 2 always counts as seen, and reason 1 counts only once layoutReady is set.
            // Any other reason leaves the feature unseen, but the guide still finishes.
            if (closeReason == 2) {
                seen = true;
            } else if (closeReason == 1 && layoutReady) {
                seen = true;
            } else {
                seen = false;
            }

            final boolean seenValue = seen;
            SystemContext.getInstance().getTaskRunner().post( () -> markSeen(seenValue));
        }
    };
	/**
	 * Scratch point reused by computeBounds, which lets localToGlobal write into it in place.
	 */
	private Point2 tmpPoint = new Point2();

	public FixWeatherButtonGuide(StartupTutorials host) {
		super(host);
	}

	/**
	 * Converts the button's local origin to global coordinates. A button wholly left of x=0 gets
	 * x=-width. One wholly above y=0 gets y=-height.
	 */
	private Rectangle computeBounds(Button2 button) {
		tmpPoint.x = 0;
		tmpPoint.y = 0;
		button.localToGlobal(tmpPoint, tmpPoint);
		Rectangle rect = new Rectangle(tmpPoint.x, tmpPoint.y, button.getWidth(), button.getHeight());
		// Example: a button at global x=-150 with width 100 ends at -50, so x becomes -100 and its
		// right edge sits exactly at 0.
		if (rect.getX() + rect.getWidth() < 0) {
			rect.setX(0 - rect.getWidth());
		}

		if (rect.getY() + rect.getHeight() < 0) {
			rect.setY(0 - rect.getHeight());
		}

		return rect;
	}

	private ReportWeatherButton getTutorialHost() {
		return (((LandscapeContentFragment) getScreen()).getLandscapeView().getHud()).getReportWeatherButton();
	}

	private void removeButton() {
		// The tooltip is assigned only in showButton, so a guide disposed before the deferred show
		// ran has nothing to unhook.
		if (tooltip == null) return;
		BaseHudView hudView = ((LandscapeContentFragment) getScreen()).getLandscapeView().getHud();
		ReportWeatherButton reportButton = getTutorialHost();
		reportButton.onAction.remove(refreshListener);
		((PressableHighlight) reportButton.getDefaultSkin()).stopHighlight();
		hudView.getOnAfterLayout().remove(positionListener);
		hudView.getStage().getInteractionManager().getEventBus().remove(readyListener);
		tooltip.onStateChange.remove(seenListener);
		tooltip.dispose();
	}

	private void showButton() {
		BaseHudView hudView = ((LandscapeContentFragment) getScreen()).getLandscapeView().getHud();
		ReportWeatherButton reportButton = getTutorialHost();
		((PressableHighlight) reportButton.getDefaultSkin()).startHighlight();

		tooltip = new Tooltip();
		// addOnce means the seen listener handles only the first state change.
		tooltip.onStateChange.addOnce(seenListener);
		tooltip.setText(Localizer.translate("Fix Weather"));
		tooltip.setDelay(10000);
		tooltip.setTarget(reportButton);
		tooltip.show();

		// Added to the HUD before positioning. positionListener later skips placement once the
		// tooltip has no stage.
		hudView.addChild(tooltip);
		Rectangle bounds = computeBounds(reportButton);
		tooltip.placeNear(bounds);
		reportButton.onAction.add(refreshListener);
		hudView.getOnAfterLayout().add(positionListener);
		hudView.getStage().getInteractionManager().getEventBus().add(readyListener);
	}

	private void hideButtonAction() {
		removeButton();
	}

	private void showButtonIfUnseen() {
		if (isDisposing()) return;
		showButton();
	}

	@Override
	protected void doDispose() {
		// The HUD cleanup is posted to the screen's deferred tasks after the base disposal, so it
		// runs later rather than during this call.
		super.doDispose();
		((LandscapeContentFragment) getScreen()).getDeferredTasks().post(() -> { hideButtonAction(); return Unit.INSTANCE; });
	}

	@Override
	protected void doStart() {
		// Logged on every start, including starts that finish at once because the feature was
		// already seen.
		AnalyticsFacade.logEvent("ugc_weather_button_guide_launch", null);
		boolean seen = GeneralOptions.wasFeatureSeen("reportWeatherButton");
		// Showing is deferred, and showButtonIfUnseen drops it if disposal began in the meantime.
		if (seen) {
			finish();
		} else {
			((LandscapeContentFragment) getScreen()).getDeferredTasks().post(() -> { showButtonIfUnseen(); return Unit.INSTANCE; });
		}

	}
}
