/*
 * Lazily creates the HUD time indicator and keeps its date label current. After creation, a tap
 * opens the HUD swipe if the HUD is hidden, and the indicator's resize invalidates the host.
 * Moment-model changes and swipe index changes both recompute whether the date and the column
 * animation show. dispose removes these listeners and the tap listener.
 */
package app.hud;

import app.startup.LocationModel;
import app.time.DateRange;
import app.core.TimeUtils;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.gl.ui.SwipeController;
import rs.lib.mp.pixi.InputEvent;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.UiOptions;

public class TimeIndicatorHolder {
  private TimeIndicator indicator;
  private TapListener tapListener;
  private EventListener indicatorResizeListener = new EventListener() {
    @Override
    public void onEvent(Object event) {
      host.invalidate();
    }
  };

  private TapListener.Callback hudHandler = new TapListener.Callback() {
    @Override
    public void handle(InputEvent event) {
      checkHudVisibility();
    }
  };

  private EventListener<Event2> momentListener = (Event2 e) -> {
    onMomentChanged(e);
  };

  private EventListener swipeListener = (Object e) -> {
    onSwipe(e);
  };

  private BaseHudView host;

  public TimeIndicatorHolder(BaseHudView uiView) {
    host = uiView;
  }

  private void checkHudVisibility() {
    // The tap only acts when the HUD options say the HUD is not visible.
    if (!UiOptions.hud.isVisible()) {
      host.getHud().openSwipe();
    }
  }

  private TimeIndicator createIndicator() {
    LocationModel locationModel = host.getWindow().getGlModel();

    indicator = new TimeIndicator(locationModel.getMomentModel().moment);
    indicator.setHudReadConflict(host.getHudReadConflict());
    indicator.setInteractive(true);

    tapListener = new TapListener();
    tapListener.add(indicator, hudHandler);

    host.getWindow().getGlModel().getMomentModel().onChange.add(momentListener);
    indicator.onResize.add(indicatorResizeListener);
    host.getHud().getSwipeController().indexChange.add(swipeListener);

    return indicator;
  }

  private void onMomentChanged(Event2 e) {
    updateDateVisibility();
  }

  private void onSwipe(Object e) {
    updateDateVisibility();
  }

  private void updateDateVisibility() {
    MomentModel momentModel = host.getWindow().getGlModel().getMomentModel();
    SwipeController swipeController = host.getHud().getSwipeController();

    DateRange longTermRange = host.getWindow().getGlModel().getLocation().weather.forecast.getLongTermGmtRange();

    // With no long-term forecast range, the forecast reason for showing the date stays off.
    boolean isShowForcastDate = false;
    if (longTermRange != null) {
      // The range end is converted from GMT into the moment's time zone and compared with the
      // moment's local day; a result of 0 or more shows the date.
      long endGmt = TimeUtils.gmtToLocal(longTermRange.end, momentModel.moment.getTimeZone());
      isShowForcastDate = TimeUtils.compareDates(momentModel.moment.getLocalDay(), endGmt, true) >= 0;
    }

    TimeLabel label = indicator.getTimeLabel();
    // The date shows in landscape mode 2, or when the moment is not at a day boundary and the
    // swipe index is 1, or past the forecast range. && binds tighter than ||.
    label.setDateVisible(
      host.getWindow().getLandscapeMode() == 2 ||
        !momentModel.moment.isAtDayBoundary() && swipeController.getIndex() == 1 || isShowForcastDate);

    // The column animates only in landscape mode 0.
    label.setAnimateColumn(host.getWindow().getLandscapeMode() == 0);
  }

  public void dispose() {
    // Does nothing if the indicator was never created.
    if (indicator == null) return;
    tapListener.dispose();
    tapListener = null;
    host.getWindow().getGlModel().getMomentModel().onChange.remove(momentListener);
    indicator.onResize.remove(indicatorResizeListener);
    host.getHud().getSwipeController().indexChange.remove(swipeListener);
  }

  public TimeIndicator getIndicator() {
    return indicator;
  }

  public void refresh() {
    updateDateVisibility();
  }

  public TimeIndicator getOrCreateIndicator() {
    if (indicator == null) {
      // createIndicator has already stored the same object in the field.
      indicator = createIndicator();
    }
    return indicator;
  }
}
