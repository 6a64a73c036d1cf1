/*
 * Shows the current location's title as a label that appears when the title changes and is hidden
 * again by a timer tick. A listener on the location's onChange event sets the new text, shows and
 * recolours the label, and restarts the timer; disposal removes both listeners and stops the
 * timer. The parent view controller positions this view, and it must already have a stage at
 * construction, since the label's font style comes from its theme.
 */
package app.wallpaper.view;

import app.landscape.core.TextField;
import app.landscape.core.TextFieldFactory;
import app.check.Assertions;
import app.layout2.ColumnLayout;
import app.layout2.LayoutItem;
import app.time.IdleTimer;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.ui.LayoutContainer;

import yo.lib.mp.model.location.Location;

public class LocationTitleView extends LayoutContainer {
    public TextField titleLabel;
    /**
     * Skips everything once the renderer's thread controller is disposed; a location without info
     * throws, naming its id and resolved id.
     */
    private EventListener locationChangeListener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 event) {
                Location locationId = viewController.engine.glModel.getLocation();
                locationId.getId();
                if (getStage().getRenderer().getThreadController().isDisposed()) {
                    return;
                }
                if (locationId.getInfo() == null) {
                    throw new RuntimeException("locataion.getInfo() is null, id=" + locationId.getId() + ", resolvedId=" + locationId.getResolvedId());
                }
                String formatTitle = locationId.getInfo().formatTitle();
                // Only a changed title restarts the timer, so repeated events with the same title
                // leave a hidden label hidden; the view controller is invalidated either way.
                if (!Assertions.areEqual(titleLabel.getText(), formatTitle)) {
                    titleLabel.setText(formatTitle);
                    titleLabel.setVisible(true);
                    updateColor();
                    invalidate();
                    timer.reset();
                    timer.start();
                }
                viewController.invalidate();
            }
        };
    private IdleTimer timer;
    private EventListener timerListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 event) {
            titleLabel.setVisible(false);
        }
    };
    private WallpaperLandscapeView viewController;

    public LocationTitleView(WallpaperLandscapeView wallpaperLandscapeView) {
        super(createTextStyle());
        this.viewController = wallpaperLandscapeView;
        this.titleLabel = TextFieldFactory.INSTANCE.createDefault(this.viewController.getStage().getUiManager().getTheme().getFontStyle());
        this.titleLabel.setText("");
        addChild(this.titleLabel);
        // Created with 2000 and 1; each tick from it hides the label.
        this.timer = new IdleTimer(2000L, 1);
        this.timer.onTick.add(this.timerListener);
        this.viewController.engine.glModel.getLocation().onChange.add(this.locationChangeListener);
    }

    private static LayoutItem createTextStyle() {
        return new ColumnLayout();
    }

    private void updateColor() {
        // Does nothing while detached; otherwise colour and alpha come from the UiManager's
        // "color" and "alpha" values.
        if (getStage() == null) {
            return;
        }
        UiManager uiManager = getStage().getUiManager();
        int color = uiManager.getColor("color");
        float alpha = uiManager.getFloat("alpha");
        this.titleLabel.setColor(color);
        this.titleLabel.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        // Removing the location listener keeps later location changes from reaching this view.
        this.viewController.engine.glModel.getLocation().onChange.remove(this.locationChangeListener);
        this.timer.onTick.remove(this.timerListener);
        this.timer.stop();
        this.timer = null;
    }
}
