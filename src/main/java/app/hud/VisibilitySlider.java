/*
 * A debug slider that writes a visibility distance into the debug weather. When added to the stage
 * it takes the range 50 to 10000 and starts at the current moment weather's resolved distance,
 * shown as a rounded integer. Its visibility follows the debug option and is re-read on the thread
 * controller whenever options change. Each time it is shown, the debug weather's visibility is
 * cleared.
 */
package app.hud;

import app.debug2.Localizer;
import app.ui.skins.ValueSlider;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.part.SmartVisibility;

public class VisibilitySlider extends ValueSlider {
  private final BaseHudView host;
  private EventListener debugListener = (EventListener<Event2>) event -> {
    // An option change is not applied directly; it is posted to the thread controller.
    getThreadController().post(() -> applyVisibility());
  };

  private EventListener distanceListener = (EventListener<Event2>) e -> {
    applyDebugDistance(e);
  };

  public VisibilitySlider(BaseHudView hudView) {
    host = hudView;
  }

  private kotlin.Unit applyVisibility() {
    setVisible(DebugOptions.INSTANCE.isVisibilityVisible());
    return null;
  }

  /**
   * Clears the visibility, then sets either unlimited or the slider distance, then validates,
   * invalidates and applies the weather. It does nothing without debug weather or a visibility
   * part.
   */
  private void applyDebugDistance(Event2 e) {
    float z = getValue();
    MomentWeather weather = YoModel.debugWeather;
    if (weather == null) return;
    SmartVisibility visibility = weather.visibility;
    if (visibility == null) return;
    visibility.clear();
    // Only exactly 10000 counts as unlimited; 9999 sets a distance of 9999.
    if (z == 10000) {
      weather.visibility.raw.setUnlimited(true);
    }
    else {
      weather.visibility.raw.setDistance(z);
    }
    weather.visibility.validate();
    weather.invalidate();
    weather.apply();
  }

  @Override
  public void doStageAdded() {
    super.doStageAdded();
    // The height is 10 × UI scale, so a scale of 2 gives 20.
    setHeight(getStage().getUiManager().getScale() * 10);
    setMinValue(50);
    setMaxValue(10000);
    MomentWeather weather = host.getWindow().getGlModel().getMomentModel().weather;
    float distance = weather.visibility.resolveDistance();
    setValue(distance);
    changed.add(distanceListener);

    setValueFormatter(new ValueSlider.ValueFormatter() {
      @Override
      public String format(float f) {
        // For example, 1234.6 is shown as "1235".
        return "" + Math.round(f);
      }
    });
    setLabel(Localizer.translate("Visibility") + " ");

    YoModel.options.onChange.add(debugListener);

    setVisible(DebugOptions.INSTANCE.isVisibilityVisible());
  }

  @Override
  public void doStageRemoved() {
    // The listener is removed before the superclass runs, so no later option change posts a task.
    YoModel.options.onChange.remove(debugListener);
    super.doStageRemoved();
  }

  @Override
  public void setVisible(boolean value) {
    super.setVisible(value);
    // Hiding leaves the debug weather untouched. Each show clears its visibility and reapplies it.
    if (!value) return;
    MomentWeather weather = YoModel.debugWeather;
    if (weather == null) return;
    SmartVisibility visibility = weather.visibility;
    if (visibility == null) return;
    visibility.clear();
    weather.invalidate();
    weather.apply();
  }
}
