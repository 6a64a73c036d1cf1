/*
 * Shows a tooltip on the HUD header's landscape icon and, when it is acted on, opens the landscape
 * organizer with options taken from the public fields. onLaunch defers the prompt. The tooltip's
 * callback posts openLandscapeCollection to the task runner, which first finishes the guide if it
 * is disposing or if the screen is finishing. discoveryEnabled is set from two outcomes: the
 * tooltip's action type, through discoveryListener, and the organizer's result, through
 * intentListener, which also finishes the guide while it runs.
 */
package app.guides;

import android.content.Intent;
import android.os.Bundle;

import app.core.AnalyticsFacade;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.guide.GuideTooltipController;
import app.guide.LandscapeButton;
import app.holder.DeferredQueue;
import app.hud.BaseHudView;
import app.main.MainFragment;
import app.nativelib.ResultCallback;
import app.prompt.AnalyticsCategories;
import app.prompt.SystemContext;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.event.EventListener;

public class LandscapeDiscoveryGuide extends Guide {
	/**
	 * Dispatched with null just before the organizer is opened.
	 */
	public DeferredQueue<Object> signal = new DeferredQueue<Object>();
	public boolean discoveryEnabled = false;
	public String title = null;
	public String scrollLandscapeId = null;
	public boolean scrollToMiddle = false;
	public boolean showDiscoveryButtons = false;
	/**
	 * Copied onto the tooltip controller in showDiscoveryPrompt.
	 */
	public int actionType = 2;

    public LandscapeDiscoveryGuide(StartupTutorials host) {
		super(host);
		// Translated once at construction; assigning title later changes the label text used when
		// the prompt is shown.
		title = Localizer.translate("Landscape collection");
	}

    private void showDiscoveryPrompt() {
        BaseHudView hudView = ((LandscapeContentFragment) getScreen()).getLandscapeView().getHud();
        LandscapeButton button = hudView.getHeader().getIconController();
        GuideTooltipController tooltip = new GuideTooltipController(button, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                SystemContext.getInstance().getTaskRunner().post(() -> invokeDeferred());
                return null;
            }

            private Unit invokeDeferred() {
                // Checked after the task-runner hop, because the guide or the screen may have gone
                // away while the post was queued.
                if (isDisposing()) {
                    finish();
                    return null;
                } else if (((LandscapeContentFragment) getScreen()).isFinishing()) {
                    finish();
                    return null;
                }
                openLandscapeCollection();
                return null;
			}
		});

        tooltip.setLabelText(title);
        tooltip.actionType = actionType;
        tooltip.onAction.add(discoveryListener);
        tooltip.show();
    }

    private void openLandscapeCollection() {
		Bundle args = new Bundle();
		// The scroll-target extra is added only when an id is set. The middle flag is always
		// written, and the discovery flag only when it is true.
		if (scrollLandscapeId != null) args.putString("extra_scroll_to_landscape", scrollLandscapeId);
		args.putBoolean("extra_scroll_to_middle", scrollToMiddle);
		if (showDiscoveryButtons) args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
		signal.dispatch(null);
		HashMap<String, String> params = new HashMap<>();
		params.put("name", "landscape_discovery_guide_open_landscape");
		AnalyticsFacade.logEvent(AnalyticsCategories.eventName, params);
		MainFragment mainFragment = (MainFragment)((LandscapeContentFragment)getScreen()).getFragment();
		mainFragment.getLandscapeOrganizerController().openOrganizer(args, intentListener);
	}

    /**
     * Defers the prompt to the screen's deferred tasks, and onDiscoveryLaunch drops it if disposal
     * started in the meantime.
     */
    @Override
	protected void onLaunch() {
		((LandscapeContentFragment) getScreen()).getDeferredTasks().post( () -> onDiscoveryLaunch());
	}

    private Unit onDiscoveryLaunch() {
        if (isDisposing()) return null;
        showDiscoveryPrompt();
        return null;
    }

	private EventListener<GuideTooltipController.GuideEvent> discoveryListener = new EventListener<GuideTooltipController.GuideEvent>() {    

        private Unit enableDiscovery() {
            if (isDisposing()) return null;
            finish();
            return null;
        }

        @Override
        public void onEvent(GuideTooltipController.GuideEvent e) {
            // Removes itself so that only the first action from the controller is handled.
            e.getController().onAction.remove(this);
            // Action type 1 enables discovery and finishes the guide on the task runner; any other
            // type leaves the guide running.
            discoveryEnabled = e.getActionType() == 1;
            if (discoveryEnabled) {
                SystemContext.getInstance().getTaskRunner().post( () -> enableDiscovery());
            }
        }
    };

	private ResultCallback intentListener = new ResultCallback() {
	    @Override
        public void onResult(Intent result) {
			// The extra defaults to true, so a null result or a result without the extra never
			// counts as opting out; only an explicit false does.
			boolean doNotShowDiscoveryButtons = result != null && !result.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
			// Example: with showDiscoveryButtons true and a result carrying the extra as false,
			// discoveryEnabled keeps its current value.
			if (showDiscoveryButtons && !doNotShowDiscoveryButtons) discoveryEnabled = true;
			if (isRunning()) finish();
        }
    };
}
