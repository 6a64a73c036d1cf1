/*
 * A skinnable container that wraps a non-interactive button labelled with the translated "Weather
 * forecast" text, styled with the stage's default font once the container is added.
 */
package app.hud;

import app.debug2.Localizer;
import app.landscape.core.FontStyle;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.ui.SkinnableContainer;

public class ForecastPanelWrapper extends SkinnableContainer {

  public ForecastPanelWrapper() {
    super(createContent());
  }

  private static Button2 createContent() {
    return new Button2();
  }

  @Override
  protected void doAdded() {
    // Styling waits until the container is added because the font styles come from getStage().
    FontStyle fontStyle = getStage().getUiManager().getFontStyles().getDefaultStyle();
    Button2 content = (Button2)getContent();
    content.fontStyle = fontStyle;
    content.ensureLabel().setText(Localizer.translate("Weather forecast"));
    content.setInteractive(false);
    content.apply();
  }
}
