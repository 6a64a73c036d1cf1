/*
 * Builds the HUD info flow: one container holding the layer controller, landscape select dialog,
 * weather state panel and visibility slider in that order, then lays them out below an anchor. A
 * visibility or size change in any panel invalidates the container and host and rechecks
 * visibility. The flow shows only when the tutorial is complete or skipped, landscape mode is 0
 * and the host has no active messages. The weather panel's settings and error events are
 * registered only in expanded mode and are handled on the system task runner.
 */
package app.hud;

import android.app.Activity;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.debug2.Localizer;
import settings.AppSettings;
import app.host2.HostApp;
import app.layout2.ColumnLayout;
import app.startup.LocationModel;
import app.main.MainFragment;
import app.prompt.DisplayFlags;
import app.prompt.SystemContext;
import app.weather.icon.WeatherStatePanel;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.gl.ui.UiManager;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.GeneralOptions;

public class HudLayout {
  /**
   * "currentSettings" opens the current weather settings. Any other id is reported to the crash
   * reporter and falls back to the general weather settings.
   */
  private EventListener eventListener = new EventListener<String>() {
    private kotlin.Unit handleEventId(String eventId) {
      MainFragment fragment = (MainFragment)host.getWindow().getFragment();
      if ("currentSettings".equals(eventId)) {
        fragment.openCurrentWeatherSettings();
      }
      else {
        CrashReporter.recordException(new IllegalMonitorStateException("Unexpected event id"));
        fragment.openWeatherSettings();
      }

      return null;
    }

    @Override
    public void onEvent(String eventId) {
      SystemContext.getInstance().getTaskRunner().execute(() -> handleEventId(eventId));
    }
  };

  private EventListener errorListener = new EventListener() {
    // Shows the error in a dialog on the activity, using its id when it has no message text.
    private kotlin.Unit showError(RsError error) {
      Activity activity = host.getWindow().getActivity();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(Localizer.translate("Error"));
      String message = error.getMessageText();
      if (message == null) message = error.getId();
      builder.setMessage(message);

      AlertDialog dialog = builder.create();
      dialog.show();

      return null;
    }

    @Override
    public void onEvent(Object e) {
      // The last error is read when the click happens and captured, before the dialog task runs.
      RsError error = errorFeedback.getLastError();
      SystemContext.getInstance().getTaskRunner().execute(() -> showError(error));
    }
  };

  private final EventListener<Event2> activeStateListener = new EventListener<Event2>() {
    @Override
    public void onEvent(Event2 event) {
      updateVisibility();
    }
  };

  private ArrayList<UiControl> panels = new ArrayList<>();
  private EventListener visibleChangeListener = (event) -> {
    onPanelVisibleChange((Event2)event);
  };
  private EventListener resizeListener = (event) -> {
    onPanelResize((Event2)event);
  };

  private EventListener pressListener = new EventListener<Event2>() {
    @Override
    public void onEvent(Event2 event) {
      // A swipe start cancels any press in progress on the weather state panel.
      errorFeedback.cancelPress();
    }
  };

  private BaseHudView host;
  private WeatherStatePanel errorFeedback;
  private LandscapePanel layerItem;
  private LandscapeSelectDialog landscapeSelectDialog;
  private VisibilitySlider visibilityItem;
  /**
   * Container to keep the panels in the flow layout.
   */
  public UiControl flowContainer;

  public HudLayout(BaseHudView hudView) {
    host = hudView;
    LocationModel locationModel = hudView.getWindow().getGlModel();

    ColumnLayout l = new ColumnLayout();
    l.setSpacing(5);
    UiControl flowContainer = new UiControl();
    flowContainer.setName("info-flow");
    // The field points at this container, and every panel below is added to it.
    this.flowContainer = flowContainer;

    HudLayerController layerController = new HudLayerController(host);
    layerItem = layerController;
    panels.add(layerController);

    LandscapeSelectDialog landscapeSelectDialog = new LandscapeSelectDialog(host);
    this.landscapeSelectDialog = landscapeSelectDialog;
    panels.add(landscapeSelectDialog);

    MomentModel momentModel = locationModel.getMomentModel();
    errorFeedback = new WeatherStatePanel(momentModel);

    boolean isShowErrorFeedback = HostApp.getInstance().getSettings().getBoolean("show_weather_error_feedback");
    // Warnings show only when the setting is on and the build is neither limited nor a test build.
    errorFeedback.showWarnings = isShowErrorFeedback && !BuildConfig.limitedBuild && !BuildConfig.testBuild;
    panels.add(errorFeedback);
    errorFeedback.setHudReadConflict(host.getHudReadConflict());
    // Start type 1 expands the weather panel and is the only case that wires its settings and
    // error-click handlers.
    boolean isExpanded = hudView.getWindow().getStartType() == 1;
    errorFeedback.setExpanded(isExpanded);
    if (isExpanded) {
      errorFeedback.onSettingsRequest.add(eventListener);
      errorFeedback.onErrorClick.add(errorListener);
    }

    visibilityItem = new VisibilitySlider(hudView);
    UiManager uiManager = host.getStage().getUiManager();
    visibilityItem.setFontStyle(uiManager.getFontStyles().getSmallStyle());
    panels.add(visibilityItem);

    int n = panels.size();
    // Each panel is added as a child in list order and gets both listeners, so any visibility or
    // size change triggers relayout.
    for (int i = 0; i < n; i++) {
      UiControl panel = panels.get(i);
      panel.onVisibleChange.add(visibleChangeListener);
      panel.onResize.add(resizeListener);

      flowContainer.addChild(panel);
    }

    host.getHud().getSwipeController().onSwipeStart.add(pressListener);
    host.activeStateEvent.add(activeStateListener);

    updateVisibility();
  }

  private void invalidateLayout() {
    // Both the flow container and its host are invalidated, then visibility is rechecked.
    flowContainer.invalidate();
    host.invalidate();
    updateVisibility();
  }

  private void onPanelVisibleChange(Event2 event) {
    invalidateLayout();
  }

  private void onPanelResize(Event2 event) {
    invalidateLayout();
  }

  private void updateVisibility() {
    boolean isVisible =
      (DisplayFlags.skipTutorial || GeneralOptions.INSTANCE.isTutorialComplete())
        && host.getWindow().getLandscapeMode() == 0
        && !host.hasActiveMessages();
    flowContainer.setVisible(isVisible);
  }

  /**
   * Listeners come off each panel before it is disposed. The list is nulled afterwards, so this is
   * meant to run once.
   */
  public void dispose() {
    int n = panels.size();
    for (int i = 0; i < n; i++) {
      UiControl panel = panels.get(i);
      panel.onVisibleChange.remove(visibleChangeListener);
      panel.onResize.remove(resizeListener);
      panel.dispose();
    }
    panels.clear();
    panels = null;

    // Removal runs whether or not expanded mode added these listeners.
    errorFeedback.onSettingsRequest.remove(eventListener);
    errorFeedback.onErrorClick.remove(errorListener);

    errorFeedback = null;
    layerItem = null;
    visibilityItem = null;
    landscapeSelectDialog = null;

    host.activeStateEvent.remove(activeStateListener);
    host.getHud().getSwipeController().onSwipeStart.remove(pressListener);
  }

  /**
   * Positions each visible panel and adds its height plus 4 × density to the running total. The
   * next panel's y is anchorY plus that total, so a y moved by the fitting steps below only
   * affects the current panel. Phones centre panels on the stage. Other devices centre each panel
   * in the gap between the time indicator's right edge and a right-side anchor.
   */
  public void layoutPanels(float anchorY) {
    boolean rtl = Localizer.rightToLeft;
    UiManager uiManager = host.getStage().getUiManager();
    float density = uiManager.getScale();

    ColumnLayout l = new ColumnLayout();
    l.setSpacing(5);
    UiControl flowContainer = new UiControl();
    flowContainer.setName("info-flow");
    // With density 2, the side margin is 32.
    float sideMargin = 16 * density;
    float y = anchorY;
    float flowHeight = 0;
    boolean isNextLine = true;

    float stageWidth = host.getWidth();
    float x;

    UiControl liveButton = host.getLiveButtonController().getLiveButton();

    if (liveButton.isVisible()) {
      host.getWindow().getMomentController().isLiveTransitionPending();
    }

    int n = panels.size();
    for (int i = 0; i < n; i++) {
      UiControl panel = panels.get(i);
      if (!panel.isVisible()) continue;

      boolean isVisibilitySlider = panel == visibilityItem && visibilityItem.isVisible();
      // Default centring: with stage 1000 and panel 300, x = 350.
      x = stageWidth / 2f - panel.getWidth() / 2f;
      if (AppSettings.DeviceType.isPhone()) {
        if (isVisibilitySlider) {
          // On phones the slider spans the stage minus four margins. With stage 1000 and margin
          // 32, that gives width 872 starting at x 64.
          visibilityItem.setWidth(stageWidth - 4 * sideMargin);
          x = 2 * sideMargin;
        }
        if (isNextLine) isNextLine = false;
      }
      else {
        UiControl anchor = host.getInspectorFolderController().getInspector();
        TemperatureIndicator temp = host.getInspectorFolderController().getTemperatureIndicator();
        if (!host.getInspectorFolderController().getFolder().isOpen()) {
          // The anchor is the inspector while its folder is open, otherwise the temperature
          // indicator.
          anchor = temp;
        }
        // rightBound is the distance from the anchor's left edge to the stage's right edge.
        float rightBound = stageWidth - anchor.getX();

        TimeIndicator timeIndicator = host.getTimeIndicatorController().getIndicator();
        float timeIndicatorRight = timeIndicator.getX() + timeIndicator.getWidth();
        // Tests whether the panel fits beside the time indicator. With stage 1000, time indicator
        // right edge 300, anchor x 800 (rightBound 200) and margin 16, there is 1000 − (300 + 200
        // + 32) = 468 of space.
        boolean fitsTimeIndicator = stageWidth - (timeIndicatorRight + rightBound + 2 * sideMargin) >= panel.getWidth();
        if (!fitsTimeIndicator) {
          // fit liveButton
          float liveButtonRight = liveButton.getX() + liveButton.getWidth();
          float liveButtonTop = liveButton.getY();
          boolean fitsLiveButton = stageWidth - (liveButtonRight + rightBound + 2 * sideMargin) >= panel.getWidth();
          // If it does not fit beside the live button either, the panel drops below the live
          // button when the row minus rightBound fits. Otherwise it goes below the anchor and
          // rightBound becomes 0.
          if (!fitsLiveButton) {
            liveButtonTop = liveButton.getY() + liveButton.getHeight() + 4 * density;
            // fit full row
            boolean fitFullRow = stageWidth - (rightBound + 0 + 2 * sideMargin) >= panel.getWidth();
            if (!fitFullRow) {
              rightBound = 0;
              liveButtonTop = anchor.getY() + anchor.getHeight() + 4 * density;
            }
          }
          y = liveButtonTop;
        }

        float leftBound = timeIndicatorRight;
        // leftBound stays at the time indicator's edge even when the panel has moved down a row.
        float availableWidth = stageWidth - (leftBound + rightBound + 2 * sideMargin);
        float c = sideMargin + availableWidth / 2f;

        // x = leftBound + margin + available/2 − width/2. From the example above with a 300-wide
        // panel: 300 + 16 + 234 − 150 = 400.
        x = leftBound + c - panel.getWidth() / 2f;
        float panelRight = x + panel.getWidth();
        // The right edge is kept one margin left of the anchor, then x is clamped at 0.
        if (panelRight > anchor.getX() - sideMargin) x = anchor.getX() - sideMargin - panel.getWidth();
        if (x < 0) x = 0;

        if (isVisibilitySlider) {
          // On non-phones the slider starts at 200 × density and stretches to two margins short of
          // the anchor.
          x = 200 * density;
          panel.setWidth(anchor.getX() - x - 2 * sideMargin);
        }
      }

      panel.setX((int)x);
      panel.setY((int)y);
      flowHeight += panel.getHeight() + 4 * density;
      y = anchorY + flowHeight;
    }

    // The total height is stored on the field's container.
    this.flowContainer.setHeight(flowHeight);
  }

  public void refresh() {
    updateVisibility();
  }
}
