/*
 * Lazily builds a forecast panel and keeps its moment in step with the location model's moment in
 * both directions. It also keeps the panel's limited-day count matched to the license state.
 * getOrCreatePanel builds the panel on first use, and createPanel registers the three listeners
 * that disposePanel removes before disposing the panel. The syncing flag stops the panel's own
 * change event from writing back into the model when the change came from the model.
 */
package app.hud;

import app.startup.LocationModel;
import app.startup.AppWindow;
import app.format.LandscapeContentFragment;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class ForecastPanelHolder {
  private ForecastPanel panel;

  /**
   * Copies the model moment into the panel. Setting syncing around the assign makes
   * panelMomentListener, which that assign fires, skip its write-back, so the two moments do not
   * echo each other.
   */
  private EventListener momentSyncListener = new EventListener<Event2>() {
    @Override
    public void onEvent(Event2 event) {
      syncing = true;
      Moment moment = app.getGlModel().getMomentModel().moment;
      panel.getMoment().assign(moment);
      syncing = false;
    }
  };

  /**
   * Only panel-driven changes reach here: they restart the timers and push the panel moment into
   * the model. The cast requires app to also be a LandscapeContentFragment.
   */
  private EventListener panelMomentListener = new EventListener<Event2>() {
    @Override
    public void onEvent(Event2 event) {
      if (syncing) return;

      ((LandscapeContentFragment) app).restartTimers();
      app.getGlModel().getMomentModel().moment.assign(panel.getMoment());
    }
  };

  /**
   * Reapplies the limited-day count on the GL thread. It is ignored once the app is disposing, and
   * throws if the GL thread is not ready yet.
   */
  private EventListener licenseListener = new EventListener<Event2>() {
    private kotlin.Unit updateLimits() {
      updateLimitedDays();
      return null;
    }

    @Override
    public void onEvent(Event2 event) {
      if (app.isDisposing()) return;

      if (!app.isGlThreadReady()) throw new RuntimeException("App.glThreadController is null");

      app.getGlThreadController().execute(() -> updateLimits());
    }
  };

  private AppWindow app;
  /**
   * Starts true so moment events raised while the panel is being built are ignored until
   * createPanel clears it.
   */
  private boolean syncing = true;

  public ForecastPanelHolder(AppWindow app) {
    this.app = app;
  }

  private ForecastPanel createPanel() {
    float density = app.getGlView().getStage().getUiManager().getScale();
    LocationModel locationModel = app.getGlModel();
    locationModel.getMomentModel().moment.getOnChange().add(momentSyncListener);

    panel = new ForecastPanel(locationModel.getLocation());
    panel.setAutoSwipeToSelection(true);

    panel.getMoment().getOnChange().add(panelMomentListener);
    // The initial copy runs while syncing is still true, so panelMomentListener ignores it.
    panel.getMoment().assign(locationModel.getMomentModel().moment);

    panel.sideMargin = (int)(20 * density);

    // From here on, panel moment changes are written back to the model.
    syncing = false;

    updateLimitedDays();
    YoModel.INSTANCE.getLicenseManager().onChange.add(licenseListener);

    return panel;
  }

  private void updateLimitedDays() {
    LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
    // Free licenses get the manager's limited-day count; any other license sends -1.
    int value = licenseManager.isFree() ? licenseManager.getLimitedDaysCount() : -1;
    panel.setLimitedDayCount(value);
  }

  public void disposePanel() {
    if (panel == null) return;

    // Listeners come off before the panel is disposed, so no event reaches a disposed panel.
    YoModel.INSTANCE.getLicenseManager().onChange.remove(licenseListener);

    app.getGlModel().getMomentModel().moment.getOnChange().remove(momentSyncListener);

    panel.getMoment().getOnChange().remove(panelMomentListener);

    panel.dispose();
    panel = null;
  }

  public ForecastPanel getPanel() {
    return panel;
  }

  public ForecastPanel getOrCreatePanel() {
    if (panel == null) {
      // createPanel has already stored the same object in the field.
      panel = createPanel();
    }

    return panel;
  }
}
