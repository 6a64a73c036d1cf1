/*
 * Owns a container holding the LIVE button and slides it horizontally between an on x and an off x
 * as live mode becomes allowed or disallowed. updateVisibility derives liveAllowed from the
 * moment, a pending live transition, the layout mode and the demo flag. A change then animates the
 * container to onPosition or offPosition; after requestImmediateUpdate it only toggles the
 * button's visibility instead. Clicking the button goes live through the window's moment
 * controller, which changes the moment and feeds back into updateVisibility. The moment and
 * localizer listeners are registered on construction and removed in dispose.
 */
package app.hud;

import app.animation.ObjectProperties;
import app.animation2.Animator;
import app.animation2.ObjectAnimator;
import app.core.BuildConfig;
import app.debug2.Localizer;
import app.layout2.RowLayout;
import app.main.MainFragment;
import app.prompt.SystemContext;
import settings.AppSettings;
import app.startup.LocationModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.ui.LayoutContainer;

public class LiveButtonController {
    private BaseHudView host;
    /**
     * Target x values; setOnX and setOffX animate only when the target matches the current
     * liveAllowed.
     */
    private int onPosition = 0;
    private int offPosition = 0;
    private LayoutContainer container;
    /**
     * Starts as NaN so the first animateToX never matches it, since NaN equals nothing.
     */
    private float lastX = Float.NaN;
    private boolean disposed = false;
    private Button2 liveButton;
    private ObjectAnimator animator;
    private boolean liveAllowed;
    /**
     * One-shot flag: the next change of liveAllowed sets visibility directly instead of animating,
     * then clears it. It stays set while liveAllowed does not change.
     */
    private boolean pendingVisibilityUpdate;

    private final EventListener resumeListener = new EventListener<Object>() {
        public void onEvent(Object e) {
            SystemContext.getInstance().getTaskRunner().post(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    ((MainFragment)LiveButtonController.this.host.getWindow().getFragment()).showReportWeatherDialog();
                    return null;
                }
            });
        }
    };

    private EventListener<Event> momentListener  = this::onMomentChanged;

    private final EventListener<Event2> labelListener = new EventListener<Event2>() {

        @Override
        public void onEvent(Event2 e) {
            // The label refresh runs on the host's thread controller, where the button's label is
            // updated.
            host.getThreadController().post(()->{
                return refreshLabel();
            });
        }

        private Unit refreshLabel() {
            refreshLiveLabel();
            return null;
        }
    };

    /**
     * On tablets the button is shown for the whole slide and hidden at the end unless live is
     * allowed. It therefore stays visible while sliding off, then disappears.
     */
    Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (AppSettings.Companion.isTablet()) {
                liveButton.setVisible(true);
            }
            container.invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (AppSettings.Companion.isTablet()) {
                liveButton.setVisible(liveAllowed);
            }
            container.invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private EventListener<Event2> clickListener = new EventListener<Event2>() {

        @Override
        public void onEvent(Event2 e) {
            host.getLandscape().relayoutViews();
            host.getWindow().getMomentController().goLive();
            // On tablets focus goes to the forecast panel, because going live triggers
            // updateVisibility, which makes the button not focusable.
            if (AppSettings.Companion.isTablet() && liveButton.isFocused()) {
                host.getForecastPanelController().getPanel().setFocused(true);
            }
        }
    };

    public LiveButtonController(BaseHudView host) {
        this.host = host;

        LocationModel holder = host.getWindow().getGlModel();

        float size = host.getStage().getUiManager().getScale();
        RowLayout l = new RowLayout();
        l.setMainAlignment(2);
        l.setSpacing(size * 4);
        container = new LayoutContainer(l);

        Button2 button = new Button2();
        // Tablets start with the button hidden; the animation listener reveals it.
        if (AppSettings.Companion.isTablet()) {
            button.setVisible(false);
        }
        button.setName("yo-live-button");
        button.hitEnabled = true;
        button.init();
        button.setHudReadConflict(host.getHudReadConflict());
        button.onAction.add(clickListener);
        button.getLabel().setText(Localizer.translate("LIVE"));
        container.addChild(button);
        liveButton = button;
        holder.getMomentModel().moment.getOnChange().add(momentListener);

        // Registration goes through the task runner, and so does removal in dispose.
        SystemContext.getInstance().getTaskRunner().post(()->addLabelListener());
    }

    private Unit removeLabelListener() {
        Localizer.onChange.remove(labelListener);
        return null;
    }

    private Unit addLabelListener() {
        Localizer.onChange.add(labelListener);
        return null;
    }

    private void onMomentChanged(Event2 e) {
        updateVisibility();
    }

    private void animateToX(float targetX) {
        // lastX is the last requested target, not the container's current x, so a repeated target
        // returns early even mid-animation.
        if (this.lastX == targetX) return;

         lastX = targetX;
        // create the animator lazily on first use
        if (animator == null) {
            animator = ObjectProperties.xProperty(container);
            animator.setDuration(500);
            container.setX(targetX);
            animator.addListener(animationListener);
            return;
        }

        animator.setFloatValues(targetX);
        // A running animation is cancelled before restart, so the newest target replaces the old
        // one.
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.start();
    }

    private void refreshLiveLabel() {
        getLiveButton().getLabel().setText(Localizer.translate("LIVE"));
        getLiveButton().invalidate();

    }

    public void dispose() {
        disposed = true;
        // Listener removal is posted to the task runner, matching how it was added.
        SystemContext.getInstance().getTaskRunner().post(()->removeLabelListener());
        liveButton.onAction.remove(clickListener);
        host.getWindow().getGlModel().getMomentModel().moment.getOnChange().remove(momentListener);
        if (animator != null) {
            animator.clearListeners();
        }

    }

    public UiControl getContainer() {
        return container;
    }

    public Button2 getLiveButton() {
        return liveButton;
    }

    public void requestImmediateUpdate() {
        // Makes the next change of liveAllowed toggle visibility without sliding.
        pendingVisibilityUpdate = true;
        updateVisibility();
    }

    public void setOffX(int x) {
        if (offPosition == x) return;
        offPosition = x;
        if (!liveAllowed) {
            animateToX(x);
        }
    }

    public void setOnX(int x) {
        if (onPosition == x) return;

        onPosition = x;
        if (liveAllowed) {
            animateToX(x);
        }
    }

    /**
     * Live is allowed only when the moment is not live (the user moved it), no live transition is
     * pending, the layout mode is not 2, and this is not a demo build.
     */
    public void updateVisibility() {
        // Without a button there is nothing to move, so only the host is relaid out.
        if (liveButton == null) {
            host.invalidate();
            return;
        }

        boolean value;
        // For example, a non-live moment, no pending transition, layout mode 1 and a non-demo
        // build give true; any one of these conditions failing gives false.
        if (host.getWindow().getGlModel().getMomentModel().moment.isLive()
                || host.getWindow().getMomentController().isLiveTransitionPending()
                || host.getLayoutMode() == 2 || BuildConfig.demo) {
            value = false;
        }
        else {
            value = true;
        }

        // Nothing happens unless liveAllowed actually changes, so repeated moment events are
        // cheap.
        if (liveAllowed == value) return;

        liveAllowed = value;

        host.invalidate();

        if (pendingVisibilityUpdate) {
            liveButton.setVisible(liveAllowed);
            pendingVisibilityUpdate = false;
            return;
        }

        if (value) {
            liveButton.setFocusable(true);
            // The slide-in is skipped while the button has no parent. The slide-out always runs.
            if (liveButton.parent != null) {
                animateToX(onPosition);
            }
        } else {
            liveButton.setFocusable(false);
            animateToX(offPosition);
        }
    }

}
