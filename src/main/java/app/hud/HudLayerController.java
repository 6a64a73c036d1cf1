/*
 * Switches the inherited panel's retry controller on and off as the window pauses and resumes.
 * Pause and resume listeners are attached on stage add and detached on stage remove, both through
 * the system task runner. Each event reads the pause state and posts the update to the GL thread,
 * where setActive acts only on a real change.
 */
package app.hud;

import app.prompt.SystemContext;
import app.startup.AppWindow;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

public class HudLayerController extends LandscapePanel {
  private EventListener visibleListener = (EventListener<Event2>) event -> {
    onVisibilityEvent(event);
  };

  private EventListener stateListener = (EventListener<Event2>) event -> {
    onStateEvent(event);
  };

  /**
   * Mirrors the last applied active state and starts true, so the first refresh only acts if the
   * window is paused.
   */
  private boolean enabled = true;
  private AppWindow window;

  public HudLayerController(BaseHudView uiView) {
    super(uiView.getLandscapeHost());
    window = uiView.getWindow();
  }

  private void onVisibilityEvent(Event2 event) {
    refresh();
  }

  private void onStateEvent(Event2 event) {
    refresh();
  }

  private void refresh() {
    // The pause state is read on the calling thread and captured, so the GL thread applies the
    // value seen when the event fired.
    boolean active = !window.isPaused();
    window.getGlThreadController().post(() -> updateActive(active));
  }

  private kotlin.Unit updateActive(boolean active) {
    setActive(active);
    return null;
  }

  private void setActive(boolean isActive) {
    // Repeated events with an unchanged state do nothing.
    if (enabled == isActive) return;
    enabled = isActive;

    applyActive();
  }

  private void applyActive() {
    getRetryController().setActive(enabled);
  }

  private kotlin.Unit clearWindow() {
    window = null;
    return null;
  }

  private kotlin.Unit attachListeners() {
    if (window == null) {
      // when dispose happens
      return null;
    }
    window.onPause.add(visibleListener);
    window.onResume.add(stateListener);
    // Syncs the active state once right after registering, without waiting for a pause or resume
    // event.
    refresh();
    return null;
  }

  private kotlin.Unit detachListeners() {
    window.onPause.remove(visibleListener);
    window.onResume.remove(stateListener);
    return null;
  }

  @Override
  public void doDispose() {
    super.doDispose();
    // The window is cleared through the same task runner that attaches and detaches the listeners,
    // rather than directly.
    SystemContext.getInstance().getTaskRunner().post(() -> clearWindow());
  }

  @Override
  protected void doStageAdded() {
    super.doStageAdded();
    SystemContext.getInstance().getTaskRunner().post(() -> attachListeners());
  }

  @Override
  protected void doStageRemoved() {
    super.doStageRemoved();
    SystemContext.getInstance().getTaskRunner().post(() -> detachListeners());
  }
}
