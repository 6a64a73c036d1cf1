/*
 * Shows a caption and a row of Select and Cancel buttons over a landscape preview. Select reads
 * the landscape currently shown by the host. On the task runner it stores that landscape for the
 * current location if it differs, then hides the view state on the host's thread controller.
 * Cancel resolves the location's stored landscape on the task runner and reopens it in the window
 * on this container's thread controller, but hides the view state at once. Visibility always
 * follows the host's view state through update(), which runs on stage add, on landscape change and
 * after either button.
 */
package app.hud;

import app.core.Action2;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.layout2.ColumnLayout;
import app.layout2.LayoutItem;
import app.layout2.RowLayout;
import app.prompt.SystemContext;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.ui.LayoutContainer;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class LandscapeSelectDialog extends LayoutContainer {
    private BaseHudView host;
    /**
     * Kept in a field so doDispose removes the same instance that the constructor registered on
     * landscapeChanged.
     */
    private EventListener<Event2> updateListener = e -> update();
    private EventListener<Event2> selectListener = new EventListener<Event2>() {
        // Runs on the task runner and returns null to fit the Unit-returning task. For example, if
        // the resolved landscape is "a" and "b" was picked, "b" is written and the location
        // manager reapplied; if both are equal, the write is skipped but the dialog still hides.
        private Unit applyLandscape(Location location, String locationId, String landscapeId) {
            if (isDisposed()) return null;
            LocationManager locMan = location.getLocationManager();
            LocationInfo info = LocationInfoCollection.get(locMan.resolveCityIdOrNull(locationId));
            String currentLandscapeId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationId);
            if (!Intrinsics.areEqual(currentLandscapeId, landscapeId)) {
                info.setLandscapeId(landscapeId);
                // The info is applied first, then the manager is invalidated and applied, so the
                // manager runs after the new landscape id is stored.
                info.apply();
                locMan.invalidate();
                locMan.apply();
            }

            // The view-state and layout changes go back to the host's thread controller. Disposal
            // is checked again because the dialog may have been disposed while the task ran.
            host.getThreadController().postAction(new Action2() {
                public void run() {
                    if (isDisposed()) return;
                    host.getViewState().setVisible(false);
                    update();
                }
            });
            return null;
        }

        public void onEvent(Event2 e) {
            // Ids are read on the clicking thread before posting, so the task works on a snapshot
            // taken at click time.
            final String landscapeId = host.getLandscape().getInfo().getId();
            Location loc = host.getWindow().getGlModel().getLocation();
            final String locationId = loc.getId();
            SystemContext.getInstance().getTaskRunner().post(()->applyLandscape(loc, locationId, landscapeId));
        }
    };

    private EventListener<Event2> cancelListener = new EventListener<Event2>() {

        @Override
        public void onEvent(Event2 e) {
            final LandscapeContentFragment fragment = host.getWindow();
            final String locationId = fragment.getGlModel().getLocation().getId();

            // Two hops: the task runner resolves the stored landscape id, then this container's
            // thread controller opens it. Each hop skips its work if the dialog was disposed in
            // between.
            SystemContext.getInstance().getTaskRunner().postAction(new Action2() {
                public void run() {
                    if (isDisposed()) return;
                    final String id = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId(locationId);
                    getThreadController().postAction(new Action2() {
                        public void run() {
                            if (isDisposed()) return;
                            fragment.openLandscape(id, false);
                        }
                    });
                }
            });
            // Hiding happens right away, before the stored landscape is reopened.
            host.getViewState().setVisible(false);
            update();
        }
    };

    public LandscapeSelectDialog(BaseHudView host) {
        // createLayout is static because it runs inside the super call, before host is assigned.
        super(createLayout(host));
        this.host = host;

        Button2 captionButton = new Button2();
        // A non-interactive button serves only as the caption text.
        captionButton.setInteractive(false);
        captionButton.init();
        captionButton.setText(Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"));
        captionButton.apply();
        this.addChild(captionButton);

        float scale = host.getStage().getUiManager().getScale();
        RowLayout buttonLayout = new RowLayout();
        // Spacing scales with the UI scale; for example, scale 1.5 gives 30.
        buttonLayout.setSpacing(scale * 20);
        buttonLayout.setMainAlignment(2);
        LayoutContainer buttons = new LayoutContainer(buttonLayout);
        this.addChild(buttons);

        Button2 selectButton = new Button2();
        selectButton.init();
        selectButton.setText(Localizer.translate("Select"));
        buttons.addChild(selectButton);
        selectButton.onAction.add(selectListener);

        Button2 cancelButton = new Button2();
        cancelButton.init();
        cancelButton.setText(Localizer.translate("Cancel"));
        buttons.addChild(cancelButton);
        cancelButton.onAction.add(cancelListener);

        buttons.apply();

        host.getLandscapeHost().landscapeChanged.add(updateListener);
    }

    private static LayoutItem createLayout(BaseHudView host) {
        float scale = host.getStage().getUiManager().getScale();
        ColumnLayout layout = new ColumnLayout();
        layout.setSpacing(scale * 20);
        layout.setHorizontalAlignment(5);
        return layout;
    }

    /**
     * Copies the host view state's visibility, then invalidates and applies so the layout is
     * recomputed.
     */
    private void update() {
        setVisible(host.getViewState().getVisible());
        invalidate();
        apply();
    }

    @Override
    public void doDispose() {
        host.getLandscapeHost().landscapeChanged.remove(updateListener);
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Syncs on stage add so the first shown state matches the host's view state.
        update();
    }
}
