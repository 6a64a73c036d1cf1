/*
 * Startup guide that keeps the header location button in initial-search mode until a fixed home
 * location exists, then finishes. doStart finishes at once if a home is already set; otherwise it
 * listens for location changes and enters search mode on the GL thread. While the guide is resumed
 * without a home, a timer keeps retrying that step. doFinish unsubscribes, stops the timer and
 * clears the button reference on the task runner.
 */
package app.guides;

import app.format.LandscapeContentFragment;
import app.guide.HeaderLocationButton;
import app.host2.HostApp;
import app.hud.BaseHudView;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.time.IdleTimer;

import kotlin.Unit;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.location.LocationManager;

public class InitialLocationSearchGuide extends Guide {
	private EventListener homeChangeListener;
	private HeaderLocationButton buttonController;
	private IdleTimer timer;

	public InitialLocationSearchGuide(StartupTutorials tutorials) {
		super(tutorials);
		this.homeChangeListener = (EventListener<Event2>) (Event2 e) -> {
			this.onHomeChanged(e);
		};

		timer = new IdleTimer(5000, 1);
		// retryListener has a field initializer, and that runs before this constructor body, so it
		// is already set when it is added here.
		timer.onTick.add(this.retryListener);
	}

	private Unit clearButtonController() {
		if (isDisposing()) return null;
		if (buttonController != null) {
			buttonController = null;
		}
		return null;
	}

	/**
	 * Called only from doStart; finding a controller already held is treated as a broken state and
	 * throws, whereas the timer's retry path skips quietly.
	 */
	private Unit initButtonController() {
		if (isDisposing()) return null;
		if (buttonController != null) {
			throw new RuntimeException("unexpected state, myButtonController != null");
		}
		buttonController = ((LandscapeContentFragment) getScreen()).getLandscapeView().getHud().getHeader().getTitleController();
		buttonController.enterInitialSearch();
		return null;
	}

	/**
	 * Every location-manager change is checked, and the guide finishes only once a fixed home id
	 * is present.
	 */
	private void onHomeChanged(Event2 e) {
		LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
		String homeId = lm.getFixedHomeId();
		if (homeId != null) {
			selectHome();
		}
	}

	private void selectHome() {
		Log2.debug("InitialLocaitonSearchGuide.onHomeSelected()");
		finish();
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		HostApp.getInstance().getModel().getLocationManager().onChange.remove(homeChangeListener);
		if (timer.isRunning()) {
			timer.stop();
		}
		SystemContext.getInstance().getTaskRunner().post(() -> this.clearButtonController());
	}

	protected void onInit() {
	}

	@Override
	protected void doPause() {
		timer.stop();
	}

	/**
	 * Restarts the retry timer from zero only while no home is chosen; doPause stops it, so no
	 * retry runs while the guide is paused.
	 */
	@Override
	protected void doResume() {
		LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
		String homeId = lm.getFixedHomeId();
		if (homeId == null) {
			timer.reset();
			timer.start();
		}
	}

	@Override
	protected void doStart() {
		LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
		String homeId = lm.getFixedHomeId();
		if (homeId != null) {
			Log2.trace("InitialLocationSearchGuide.doStart(), homeId is already selected");
			finish();
			return;
		}
		lm.onChange.add(this.homeChangeListener);

		// The header button is the window's GL control: it is entered on the GL thread.
		((LandscapeContentFragment) getScreen()).getGlThreadController().post(() -> this.initButtonController());
	}

	private final EventListener retryListener = new EventListener<Event2>() {

		@Override
		public void onEvent(Event2 event) {
			((LandscapeContentFragment) getScreen()).getGlThreadController().post(() -> this.createButtonController());
		}

		// Runs on the GL thread and does nothing once the guide is disposing or a controller is
		// already held, so repeated ticks enter search mode at most once.
		private Unit createButtonController() {
			if (isDisposing()) return null;
			if (buttonController != null) return null;

			buttonController = ((LandscapeContentFragment) getScreen()).getLandscapeView().getHud().getHeader().getTitleController();
			buttonController.enterInitialSearch();

			return null;
		}

	};
}
