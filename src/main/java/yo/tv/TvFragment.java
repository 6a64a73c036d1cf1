/*
 * Hosts the TV landscape screen: onCreateView builds a TvAppController, starts its preload, and
 * then reacts to the controller's events in a fixed order. Preload finish hides the splash,
 * attaches the key listener and binds the UI release events; content ready makes the GL view
 * focusable and posts startGlScreen, which turns key handling on. Work moves between the GL thread
 * controller and the main task runner, and many posted steps first check destroyRequested because
 * they can run after onDestroy. Pause and resume go through the shared muted flag to stop or
 * restart the session and set the sound volume.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.holder.DeferredQueue;

import app.activity2.PermissionResultCallback;

import app.check.Assertions;

import app.core.BuildConfig;
import app.core.CrashReporter;
import app.core.Logger;

import app.compat.DeviceUtils;

import app.dialogs.IncompatibleVersionDialogs;
import app.dialogs.UninstallFreeDialogs;


import kotlin.Unit;

import app.host2.HostApp;

import app.debug2.Localizer;

import input.KeyInputEvent;


import app.main.ActivityInput;
import app.main.BackStackController;

import org.json.JSONException;
import org.json.JSONObject;

import app.permission.ui.PermissionUiController;

import app.prompt.DisplayFlags;
import app.prompt.Log2;
import app.prompt.SystemContext;
import searchmodel.LocationSearchPresenter;

import restart.AppRestarter;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.SwipeController;
import rs.lib.mp.gl.ui.UiEventSource;
import rs.lib.mp.time.Moment;

import app.hud.BaseHudView;
import app.hud.LocationTextWidget;

import app.format.LandscapeContentFragment;
import app.format.PreloadTask;

import tvapp.TvAppController;

import app.tv.screen.TvScreenController;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

public class TvFragment extends Fragment {
	private TvAppController appController;
	private View splashView;
	private EventListener preloadEvent = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onPreloadReadyEvent((Event) e);
		}
	};
	private EventListener volumeEvent = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onVolumeEvent((Event) e);
		}
	};
	private EventListener firstFrameEvent = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onFirstFrameEvent((Event) e);
		}
	};
	
	// key events are copied and handled on the app controller's task runner
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, final int keyCode, KeyEvent event) {
			 // The event is copied so the posted task holds its own instance. The timestamp is
			 // taken now, at dispatch, and not when the task runs.
			 final KeyEvent e = new KeyEvent(event);
			 final long now = System.currentTimeMillis();
			 appController.getGlThreadController().post(() -> {
				 TvFragment.this.handleKeyEvent(e, now);
				 return null; });
			// LEFT and BACK are reported as consumed here, so the view system takes no action of
			// its own on them. All keys, these included, are still passed on to handleKeyEvent.
			return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
		}
	};
	
	private boolean resumeReady;
	private boolean destroyRequested;
	private UiEventSource uiRoot;
	private EventListener swipeEvent = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onSwipeEvent((Event) e);
		}
	};
	private BackStackController mainController;
	/**
	 * Set by startGlScreen. Until then handleKeyEvent drops every key.
	 */
	private boolean startedInGlThread;
	/**
	 * Starts from MainActivity.isPaused in onCreate and is set by onPause and onResume; when true,
	 * updateSoundVolume sends a volume of 0.
	 */
	private boolean muted;
	private PermissionUiController permissionHelper;
	
	public TvFragment() {
		// Filled elsewhere and flushed by onConfigurationChanged once the layout width has changed
		// after a rotation.
		this.rotationRefresher = new DeferredQueue();
		this.startedInGlThread = false;
	}
	
	private void applyVolume() {
		updateSoundVolume();
	}
	
	/**
	 * Runs on the main thread after preload. It hides the splash, attaches the key listener to the
	 * GL surface, binds the UI manager on the GL thread, and then schedules the resumeReady flag.
	 */
	private void onPreloadReady() {
		splashView.setVisibility(View.GONE);
		
		appController.getLandscapeView().getSurfaceView().setOnKeyListener(keyListener);
		appController.getGlThreadController().post(() -> TvFragment.this.bindUiManager());
		
		scheduleSwipeReady();
	}
	
	private void startGlScreen() {
		if(destroyRequested) return;
		// The flag is set before the role check, so keys are handled even when role 2 skips the
		// focus setup below.
		startedInGlThread = true;
		
		if(appController.getRole()==2) return;
		
		TvScreenController screenController = (TvScreenController) appController.getLandscapeView().getScreen();
		// The host model's refresh: the location manager sends a full change again, on its own thread.
		SystemContext.getInstance().getTaskRunner().post(() -> TvFragment.this.refreshModel());
		// A stub location focuses and shows the location text; any other location focuses the
		// forecast panel.
		if (appController.getGlModel().getLocation().isStubLocation()) {
			LocationTextWidget locationText = screenController.getLocationText();
			locationText.setVisible(true);
			locationText.setFocused(true);
		}
		else {
			screenController.getForecastPanelController().getPanel().setFocused(true);
		}
	}
	
	private Unit refreshModel() {
		LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
		// The manager is invalidated before apply so that apply sends a full change and not just a
		// diff.
		manager.invalidate();
		manager.apply();
		return null;
	}

	private void handleBack(){
		Moment moment = appController.getGlModel().getMomentModel().moment;
		// Debug builds, or a live moment, hand the back press to the activity on the main thread.
		// Otherwise the first BACK only returns the time to live, and a second one is needed to
		// leave.
		if(BuildConfig.isDebug || moment.isLive()){
			SystemContext.getInstance().getTaskRunner().post(() -> TvFragment.this.goBack());
		}
		else {
			appController.getMomentController().goLive();
		}
	}
	
	private void handleKeyEvent(KeyEvent e, long time){
		int keyCode = e.getKeyCode();
		CoreStage stage = appController.getLandscapeView().getStage();
		// Keys that arrive before a stage exists, or before startGlScreen has run, are dropped.
		if(stage==null) {
			return;
		}
		
		if(!startedInGlThread) {
			return;
		}
		
		// While swiping, only key-down events act and the stage sees no keys. BACK goes back, LEFT
		// swipes to the next page, and any other key snaps the swipe to 0.
		if(isSwiping()){
			if(e.getAction()==KeyEvent.ACTION_DOWN){
				if(keyCode==KeyEvent.KEYCODE_BACK){
					handleBack();
				}
				else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
					SystemContext.getInstance().getTaskRunner().post(() -> TvFragment.this.navigateLeft());
				}
				else {
					//on any key if we are in swipping state stop swipping
					appController.getLandscapeView().getScreen().getHud().getSwipeController().snapTo(0);
				}
			}
			// do nothing if swipping
			return;
		}
		
		// The stage gets the key first; a key it consumes goes no further.
		if(stage.onKeyEvent(new KeyInputEvent(e, time), time)){
			return;
		}
		
		if(e.getAction()==KeyEvent.ACTION_DOWN){
			// Confirm-type keys (center, A, enter, right thumb) snap the swipe controller to 1.
			if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_BUTTON_A || keyCode==KeyEvent.KEYCODE_ENTER || keyCode==KeyEvent.KEYCODE_BUTTON_THUMBR){
				 appController.getLandscapeView().getScreen().getHud().getSwipeController().snapTo(1);
			}
			else if(keyCode==KeyEvent.KEYCODE_BACK){
				handleBack();
			}
		}
	}

	/**
	 * True when the state is 1 with progress exactly 0, or when progress is below 0 in any state.
	 * For example, state 1 and progress 0 gives true, progress -0.2 gives true, and state 1 with
	 * progress 0.4 gives false. A missing screen throws, and the message carries the two lifecycle
	 * flags.
	 */
	private boolean isSwiping() {
		BaseHudView screenView = appController.getLandscapeView().getScreen();
		if (screenView == null) {
			throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it"
					+ ", myIsStartedInGlThread=" + startedInGlThread
					+ ", myIsDestroyRequested=" + destroyRequested);
		}
		SwipeController swipeController = screenView.getHud().getSwipeController();
		int swipeState = swipeController.getState();
		float swipeProgress = swipeController.getProgress();
		return swipeState == 1 && swipeProgress == 0 || swipeProgress < 0;
	}

	private Unit onGlScreenFocus() {
		startGlScreen();
		return null;
	}
	
	private Unit bindUiManager() {
		// The cast needs the UI manager's focus source to be a UiEventSource. Each release event
		// on it then triggers a swipe to the next page.
		uiRoot = (UiEventSource) appController.getLandscapeView().getStage().getUiManager().getFocusSource();
		uiRoot.getReleaseEvents().addListener(swipeEvent);
		return null;
	}
	
	
	private Unit goBack(){
		// Posted to the main runner, so it may run after destruction, when getActivity could be
		// null.
		if(destroyRequested) return null;
		getActivity().onBackPressed();
		return null;
	}
	
	private Unit navigateLeft(){
		getRootFragment().swipeNext();
		return null;
	}

	private void onPreloadReadyEvent(Event event) {
		// The preload ends on the GL thread; the splash and the GL view belong to the main thread.
		SystemContext.getInstance().getTaskRunner().postAction(() -> {
			if (!destroyRequested) onPreloadReady();
		});
	}

	private void onVolumeEvent(Event event) {
		applyVolume();
	}

	private void onFirstFrameEvent(Event event) {
		// The content is ready on the GL thread; the screen's views belong to the main thread.
		SystemContext.getInstance().getTaskRunner().postAction(this::prepareScreen);
	}
	
	private Unit navigateUpLater(){
		getRootFragment().swipeNext();
		return null;
	}

	private void onSwipeEvent(Event event) {
		SystemContext.getInstance().getTaskRunner().post(() -> TvFragment.this.navigateUpLater());
	}

	/**
	 * Only request code 2 is handled. It applies the chosen landscape, resumes the session when
	 * the native window counter is nonzero, and restarts the app when the result code is 12.
	 */
	private void handleActivityResult(final int requestCode, final Intent data, int resultCode) {
		if (requestCode == 2) {
			applySelectedLandscape(data);
			if (appController.getMyNativeWindowCounter() != 0) {
				startSession();
			}
			if (resultCode == 12) {
				AppRestarter.restart(this.getActivity());
			}
		}
	}
	
	private void showLoadError(){
		// SystemContext.fallback selects the "tv-rslib" dialog and its crash record; otherwise the
		// "tv-res" pair is used.
		if(SystemContext.fallback){
			IncompatibleVersionDialogs.createIncompatibleDialog(requireActivity(), "tv-rslib").show();
			CrashReporter.recordException(new RuntimeException("TV, Rslib load error reported"));
		}
		else {
			IncompatibleVersionDialogs.createIncompatibleDialog(requireActivity(), "tv-res").show();
			CrashReporter.recordException(new RuntimeException("TV, Resource NOT found dialog shown"));
		}
	}
	
	private Unit applyLandscapeId(String landscapeId){
		// The load request is dropped, not queued, while the controller is busy.
		if(appController.isBusy()) return null;
		appController.loadLandscape(landscapeId, false);
		return null;
	}
	
	private Unit selectGeoname(String geonameId){
		if(destroyRequested) return null;
		// Nothing happens when Assertions.equal reports the current location's info equal to the
		// requested id.
		if(Assertions.equal(appController.getGlModel().getLocation().getInfo(), geonameId)){
			return null;
		}
		// The pick goes to the location manager as the location search hands it on (the place's
		// info downloaded, added to the recent ones, selected); the window follows the manager's
		// selection, which a refresh of the manager during the switch keeps.
		SystemContext.getInstance().getTaskRunner().postAction(() -> new LocationSearchPresenter().onSearchResultClick(geonameId));
		return null;
	}
	
	private Unit markResumeReady(){
		resumeReady = true;
		return null;
	}

	private void handleViewIntent(Intent intent) {
		String data = intent.getDataString();
		// The literal data string "error" is ignored. Any other data must be JSON with a string
		// "geoname_id". For example, {"geoname_id":"123"} posts selectGeoname("123") to the GL
		// thread, while a parse failure is logged and the method returns because the id stays
		// null.
		if(Assertions.equal(data, "error")){
			return;
		}

		String geonameId = null;
		try {
			JSONObject json = new JSONObject(data);
			geonameId = json.getString("geoname_id");
		}
		catch (JSONException e) {
			Log2.error(e);
		}
		
		if(geonameId==null) return;
		
		final String finalGeonameId = geonameId;
		appController.getGlThreadController().post(() -> TvFragment.this.selectGeoname(finalGeonameId));
	}
	
	private void scheduleSwipeReady(){
		if(destroyRequested) return;
		SystemContext.getInstance().getTaskRunner().post(() -> TvFragment.this.markResumeReady());
	}
	
	/**
	 * Runs on the main thread once content is ready. When the uninstall dialog is shown,
	 * onGlScreenFocus is not posted from here, so startGlScreen does not run on this path and keys
	 * are still ignored.
	 */
	public void prepareScreen() {
		if(destroyRequested) return;
		
		// make the GL view focusable for key input
		GLSurfaceView glView = appController.getLandscapeView().getSurfaceView();
		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);
		
		// The dialog needs all four conditions at once: the UNLIMITED edition, a non-free build,
		// the "yo.app.free" package installed, and the option to show the alert set.
		if (YoModel.edition == Edition.UNLIMITED
				&& !BuildConfig.isFree
				&& DeviceUtils.isPackageInstalled(getActivity(), "yo.app.free")
				&& GeneralOptions.INSTANCE.getToShowUnlimitedVsFreeAlert()) {
			UninstallFreeDialogs.createUninstallDialog(requireActivity()).show();
		} else {
			appController.getGlThreadController().post(() -> TvFragment.this.onGlScreenFocus());
		}
		if (BuildConfig.isFree) {
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		permissionHelper.requestPermissionsWithCallback(2, permissions, callback);
	}
	
	public LandscapeContentFragment getSession(){
		return appController;
	}
	
	public BackStackController getMainController() {
		return mainController;
	}
	
	private int orientation;
	public DeferredQueue rotationRefresher;;
	
	public TvRootFragment getRootFragment(){
		// The result comes from getParentFragment and is cast, so this fragment must be nested
		// inside a TvRootFragment.
		getActivity().getFragmentManager();
		return (TvRootFragment) getParentFragment();
	}

	public void handleIntent(Intent intent) {
		if(Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())){
			handleViewIntent(intent);
		}
	}
	
	public void startSession() {
		appController.resumeSession();
	}
	
	
	public boolean popMainBackStack() {
		if(mainController.popBackStack()) return true;
		return false;
	}
	
	public void pauseSession() {
		appController.pause();
	}

	/**
	 * A null intent or a missing "selectedLandscapeId" does nothing. An id starting with
	 * "com.yowindow." is also marked as a seen native landscape. The main geo location stores the
	 * landscape on the manager's geo info, and any other location stores it on its city's
	 * LocationInfo. The manager is then invalidated and applied, and the load is posted to the GL
	 * thread.
	 */
	void applySelectedLandscape(Intent intent) {
		if (intent == null) {
			return;
		}
		String landscapeId = intent.getStringExtra("selectedLandscapeId");
		if (landscapeId == null) {
			return;
		}
		GeneralOptions.INSTANCE.setWasAnyLandscapeSelected(true);
		if (landscapeId.indexOf("com.yowindow.") == 0) {
			GeneralOptions.INSTANCE.getSeenLandscapes().setNativeLandscapeSeen(landscapeId);
		}
		Location location = getSession().getGlModel().getLocation();
		LocationManager manager = location.getLocationManager();
		String cityId = manager.resolveCityIdOrNull(location.getMainId());
		LocationInfo locationInfo = LocationInfoCollection.get(cityId);
		if (location.isMainGeoLocation()) {
			manager.getGeoLocationInfo().setLandscape(landscapeId);
		}
		else {
			locationInfo.setLandscapeId(landscapeId);
		}
		locationInfo.apply();
		manager.invalidate();
		manager.apply();
		appController.getGlThreadController().post(() -> this.applyLandscapeId(landscapeId));
	}
	
	public void openLandscapeOrganizer(String landscapeId) {
		Intent intent = new Intent(getActivity(), TvLandscapeOrganizerActivity.class);
		intent.putExtra("openEnabled", false);
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("extra_open_camera_enabled", false);
		intent.putExtra("extra_landscape_selection_mode", true);
		// The session is paused before the organizer opens. handleActivityResult resumes it after
		// request code 2, but only when the native window counter is nonzero.
		pauseSession();
		startActivityForResult(intent, 2);
	}
	
	public void openLegacyOrganizer(String landscapeId) {
		Intent intent = new Intent();
		intent.putExtra("openEnabled", false);
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("extra_open_camera_enabled", false);
		intent.putExtra("extra_landscape_selection_mode", true);
		intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		pauseSession();
		startActivityForResult(intent, 2);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestStoragePermission(PermissionResultCallback callback) {
		permissionHelper.requestPermissionsWithCallback(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, callback);
	}

	/**
	 * The stored volume is scaled by 0.2 and forced to 0 when muted. For example, 0.5 becomes 0.1,
	 * or 0 while paused.
	 */
	public void updateSoundVolume() {
		float volume = SoundOptions.INSTANCE.getVolume();
		float f = 0.2f;
		volume = volume * f;
		volume = muted ? 0 : volume;
		appController.getSoundManager().setVolume(volume);
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Runnable action = () -> TvFragment.this.handleActivityResult(requestCode, data, resultCode);
        // The result is applied at once when the controller is ready. Otherwise it waits for the
        // next onContentReady, and the once-listener runs it a single time.
        if (appController.isReady()) {
            action.run();
        } else {
            appController.onContentReady.addOnceListener(new EventListener() {
                @Override
                public void onEvent(Object event) {
                    action.run();
                }
            });
        }
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        int o = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        // The orientation field starts at 0, so the first change to any nonzero orientation also
        // counts as a change.
        if (orientation != o) {
            orientation = o;
            final View root = getView();
            final ViewTreeObserver vto = root.getViewTreeObserver();
            final int oldWidth = root.getWidth();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes that keep the old width are skipped. The first pass with a new
                    // width removes the listener and flushes the queued rotation work exactly
                    // once.
                    if (root.getWidth() != oldWidth) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        rotationRefresher.flush();
                    }
                }
            });
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("TvFragment.onCreate()");
        DisplayFlags.setTv(true);
        FragmentActivity activity = getActivity();
        permissionHelper = new PermissionUiController(this);
        // Only a MainActivity host seeds muted from its paused state; under TvActivity the flag
        // starts false.
        if (!(activity instanceof TvActivity) && activity instanceof MainActivity) {
	        muted = ((MainActivity)activity).isPaused();
	    }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        
        View root = inflater.inflate(R.layout.tv_fragment, container, false);
        // Under fallback or a set label, no controller is built. The model is loaded, the error
        // dialog is shown, and appController stays null, which the lifecycle methods check for.
        if (SystemContext.fallback || SystemContext.label != null) {
        	HostApp.getInstance().loadModel(() -> TvFragment.this.showLoadError());
        }
        else {
            splashView = root.findViewById(R.id.splash_view);
            final FrameLayout mainContent = (FrameLayout) root.findViewById(R.id.main_content);
            ActivityInput input = new ActivityInput();
            try {
            	input.parseIntent(intent);
            } catch (YoActivityInputException e) {
                Toast.makeText(getActivity(), Localizer.translate("Landscape load error"), Toast.LENGTH_SHORT).show();
            }
            appController = new TvAppController(this);
            appController.rootView = container;
            appController.container = mainContent;
            appController.setActivityInput(input);
            appController.setRole(3);
            // The three listeners are attached before startLoading and the preload task start, so
            // none of the events can fire before they are registered.
            appController.onPreloadFinish.addListener(preloadEvent);
            appController.getHostLoadedEvent().addListener(volumeEvent);
            appController.onContentReady.addListener(firstFrameEvent);
            appController.startLoading();
            PreloadTask preloadTask = new PreloadTask(appController);
            appController.setPreloadTask(preloadTask);
            preloadTask.start();
            
            mainController = new BackStackController(appController);
	        String landscapeId = input.locationId;
	        if (landscapeId != null) {
	        	mainController.changeRootLocation(landscapeId);
	        }
        }
        return root;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set first, so tasks that were already posted and check this flag stop instead of
		// touching a disposed controller.
		destroyRequested = true;
		if(appController==null) return;
		permissionHelper.clear();
		permissionHelper = null;
		appController.onPreloadFinish.removeListener(preloadEvent);
		appController.getHostLoadedEvent().removeListener(volumeEvent);
		appController.onContentReady.removeListener(firstFrameEvent);
		// The key listener is cleared only once host and load are both complete.
		if(appController.isHostLoaded() && appController.isPreloadFinished()) {
			// Reached only when the controller reports both host loaded and preload finished,
			// which is when the surface view used here is expected to exist.
			appController.getLandscapeView().getSurfaceView().setOnKeyListener(null);
		}
		
		if(uiRoot!=null){
			uiRoot.getPressEvents().removeListener(swipeEvent);
            uiRoot = null;
		}
		
        mainController.dispose();
		// mainController is disposed before the controller it was built from.
		appController.dispose();
		appController = null;
	}
	
	@Override
    public void onPause() {
		super.onPause();
		Log2.debug("TvActivity.onPause()");
		
		if(destroyRequested) return;
		if(appController==null) return;
		// muted is set before the session pauses so that updateSoundVolume sends 0. The volume is
		// only pushed while the controller is active.
		muted = true;
		appController.pauseSession();
		if(!appController.getActive()) return;
		updateSoundVolume();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper.hasRequestCallback(2)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug("TvActivity.onResume()");
		
		if(destroyRequested) return;
		if(appController==null) return;
		// Resume only acts after a pause, or when onCreate started the fragment muted. This keeps
		// the first onResume from resuming a session again.
		if(!muted) return;
		muted = false;
		appController.resumeSession();
		if(!appController.getActive()) return;
		updateSoundVolume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(appController==null) return;
		appController.onHostStart();
		Log2.debug("TvActivity.onStart()");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(appController==null) return;
		appController.onHostStop();
		Log2.debug("TvActivity.onStop()");
	}
}
