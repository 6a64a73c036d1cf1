/*
 * Animates a button's rotation from ticker time in 3-second cycles. In the first 20% of each cycle
 * it wobbles, or on every tenth cycle spins fully; the rest of the cycle it stays at zero. start
 * registers a one-shot stage listener that centres the pivot, plus the tick listener. stop removes
 * only the tick listener and resets the rotation.
 */
package app.hud;

import app.time.Ticker;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;

public class SpinAnimator {

  private EventListener addedToStageListener = new EventListener() {
    @Override
    public void onEvent(Object event) {
      // Removes itself so the pivot is centred only on the first add, after validate has sized the
      // view.
      view.getOnAddedToStage().remove(this);
      view.validate();
      view.setPivotX(view.getWidth() / 2f);
      view.setPivotY(view.getHeight() / 2f);
    }
  };

  private EventListener tickListener = new EventListener<Event2>() {
    @Override
    public void onEvent(Event2 event) {
      // Ticks are skipped while the view is off stage, and elapsed time does not advance during
      // them.
      if (view.getStage() == null) return;

      elapsedTime += ticker.delta;
      // m is the phase within the cycle (0 to 1) and n is the cycle count. For example, elapsed
      // 6300 gives m 0.1 and n 2.
      float m = (float)(elapsedTime % 3000) / 3000f;
      long n = (long)(elapsedTime / 3000f);
      double deg = 0;

      if (m <= 0.2f) {
        float f = 0;
        // Cycle indices ending in 9 do one full 360° turn in the first 600 ms. Others wobble as
        // sin(m/0.2 × 20) × 15°; for m 0.1 that is sin(10) × 15 ≈ −8.2°.
        if (n % 10 == 9) {
          f = m / 0.2f * 1;
          deg = f * 360;
        } else {
          f = m / 0.2f * 20;
          deg = Math.sin(f) * 15;
        }
        // The rotation is set in radians.
        view.setRotation((float)(deg * Math.PI / 180));
      }
      else {
        view.setRotation(0);
      }
    }
  };

  private long elapsedTime = 0;
  private rs.lib.mp.pixi.Rectangle tween = null;
  private Button2 view;
  private Ticker ticker;

  public SpinAnimator(Ticker ticker, Button2 view) {
    this.view = view;
    this.ticker = ticker;
  }

  public void start() {
    view.getOnAddedToStage().add(addedToStageListener);
    ticker.onTick.add(tickListener);
  }

  public void stop() {
    ticker.onTick.remove(tickListener);
    view.setRotation(0);
  }
}
