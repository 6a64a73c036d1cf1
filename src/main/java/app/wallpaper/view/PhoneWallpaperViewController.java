/*
 * Lays out the phone wallpaper screen: an optional full-width inspector near the top, the
 * landscape panel below it, the centred location title, then stage-sized layers such as the top
 * cover, shifted landscape camera, dark glass and debug monitor. The inspector holder exists only
 * between initChildren and disposal, and doLayout returns at once while it is null. Landscape
 * shifting here also needs portrait orientation, and options are reread on each pass.
 */
package app.wallpaper.view;

import app.debug.NanoMonitor;
import app.display.DisplayInsets;
import app.gl.render.TopCoverRenderable;
import app.hud.LandscapePanel;
import app.prompt.Log2;
import app.wallpaper.WallpaperOptions;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.gl.display.ValidatedBox;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadControllers;

import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class PhoneWallpaperViewController extends WallpaperLandscapeView {
    private PhoneInspectorHolder inspectorHolder;

    public PhoneWallpaperViewController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    /**
     * Gives the full display inset truncated in portrait, 0 in landscape and -1 with shift off;
     * doLayout only calls it with shift on in portrait, so it gets the inset there.
     */
    private int computeTopInset() {
        int firstPartOfLine;
        if (WallpaperOptions.shift.isEnabled()) {
            firstPartOfLine = (int) (DisplayInsets.getInstance().getInset() * 1.0f);
            if (!getStage().isPortraitOrientation()) {
                firstPartOfLine = 0;
            }
        } else {
            firstPartOfLine = -1;
        }
        return firstPartOfLine;
    }

    @Override
    protected void initChildren() {
        inspectorHolder = new PhoneInspectorHolder(engine.glModel);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (inspectorHolder != null) {
            inspectorHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        float panelY;
        if (this.inspectorHolder == null) {
            return;
        }
        Stage stage = requireStage();
        float density = stage.getUiManager().getDensity();
        float margin = 2.5f * density;
        // The start row is densityBucket plus 2.5 dp plus 56.25 dp; with density 2 that is
        // densityBucket plus 117.5.
        float densityBucket = this.densityBucket + margin + 56.25f * density;
        boolean isVisible = WallpaperOptions.inspector.isVisible();
        PhoneInspector inspectorController = this.inspectorHolder.getInspector();
        // The inspector is made lazily on the first visible pass and added to the hud once; later
        // passes only toggle its visibility.
        if (isVisible && inspectorController == null) {
            inspectorController = this.inspectorHolder.createInspector();
            hud.addChild(inspectorController);
        }
        if (inspectorController != null) {
            inspectorController.setVisible(isVisible);
        }
        if (isVisible) {
            inspectorController.validate();
            inspectorController.setX(margin);
            inspectorController.setY((float) Math.floor(densityBucket));
            // Spans the width minus 2.5 dp on each side, e.g. width 1080 at density 2 gives 1070
            // starting at x 5.
            inspectorController.setWidth(getWidth() - (margin * 2.0f));
            // The panel then goes below the inspector by its height plus the margin; with no
            // inspector shown it sits at the start row.
            panelY = densityBucket + inspectorController.getHeight() + margin;
        } else {
            panelY = densityBucket;
        }
        LandscapePanel landscapePanel = this.landscapePanel;
        if ((landscapePanel != null ? 1 : 0) != 0) {
            // Centred horizontally, x truncated to a whole number.
            landscapePanel.setX((float) ((int) ((getWidth() / 2.0f) - (landscapePanel.getWidth() / 2.0f))));
            landscapePanel.setY(panelY);
        }
        LocationTitleView locationTitleView = this.locationTitleView;
        if (locationTitleView.isVisible()) {
            locationTitleView.validate();
            locationTitleView.setX((float) Math.floor((getWidth() / 2.0f) - (locationTitleView.getWidth() / 2.0f)));
            // Centred on both axes, floored to whole pixels.
            locationTitleView.setY((float) Math.floor((getHeight() / 2.0f) - (locationTitleView.getHeight() / 2.0f)));
        }
        int stageWidth = stage.getWidth();
        int height = stage.getHeight();
        // A zero-size stage skips every stage-sized layer and the render request, and only logs
        // the size.
        if (stageWidth != 0) {
            if (height != 0) {
                boolean isDarkStatusBarBackground = WallpaperOptions.isDarkStatusBarBackground();
                // The top cover is nested only with a dark status bar and no dark glass, and then
                // spans the stage width and 82 dp.
                boolean showTopCover = isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass();
                TopCoverRenderable topCover = getTopCover_();
                DisplayUtil.nest(this, topCover, showTopCover);
                if (showTopCover) {
                    ColorTransforms.setColor(topCover.requestColorTransform(), 0, 1.0f);
                    topCover.applyColorTransform();
                    topCover.setSize(stageWidth, (int) (82.0f * density));
                }
                Landscape landscape = getLandscape();
                boolean isEnabled = WallpaperOptions.shift.isEnabled();
                // Shifting needs the option on, portrait orientation and a landscape for which
                // isSkyLandscape is false; otherwise layoutPadding stays 0.
                boolean shiftLandscape = isEnabled && getStage().isPortraitOrientation() && !isSkyLandscape(landscape);
                this.layoutPadding = 0;
                if (shiftLandscape) {
                    this.layoutPadding = computeTopInset();
                }
                // 50 dp plus padding, e.g. density 2 and inset 96 give 196; the cover below moves
                // up by the padding only while not visible.
                float landscapeTop = (density * 50.0f) + ((float) this.layoutPadding);
                getLandscapeContext().setTopMargin(landscapeTop);
                setCoverY(visible ? 0 : -this.layoutPadding);
                ValidatedBox box = landscapeController.getHost();
                float stageHeight = (float) height;
                box.setSize((float) stageWidth, stageHeight);
                DisplayUtil.nest(this.container, this.landscapeCamera, shiftLandscape);
                if (shiftLandscape) {
                    this.landscapeCamera.setX(0.0f);
                    float boxHeight = box.getHeight();
                    this.landscapeCamera.setY(boxHeight);
                    this.landscapeCamera.setSize(getWidth(), (float) this.layoutPadding);
                    // When shifted, the camera is placed at y boxHeight, padding tall, with offset
                    // boxHeight minus padding, e.g. 1920 and 96 give 1824.
                    this.landscapeCamera.setOffset(boxHeight - ((float) this.layoutPadding));
                }
                // Dark glass covers the whole stage only with its option on and not visible, and
                // is nested directly in this view.
                boolean showDarkGlass = WallpaperOptions.isDarkGlass() && !visible;
                if (showDarkGlass) {
                    Quad darkGlass = getDarkGlass_();
                    darkGlass.setSize((float) stageWidth, stageHeight);
                    updateDarkGlassAlpha(darkGlass);
                }
                DisplayUtil.nest(this, this.darkGlass, showDarkGlass);
                boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
                NanoMonitor nanoMonitor = this.nanoMonitor;
                // The debug monitor is added the first time it is enabled and kept, then shown or
                // hidden and placed at the left edge halfway down.
                if (isNanoMonitorVisible && nanoMonitor.parent == null) {
                    addChild(nanoMonitor);
                }
                nanoMonitor.setVisible(isNanoMonitorVisible);
                if (isNanoMonitorVisible) {
                    nanoMonitor.validate();
                    nanoMonitor.setX(0.0f);
                    nanoMonitor.setY((float) ((int) (stageHeight / 2.0f)));
                }
                // Flushes the current thread controller before asking the GL surface for a frame
                // with the new layout.
                ThreadControllers.getCurrentController().flush();
                this.engine.glSurfaceView.requestRender();
                return;
            }
        }
        Log2.log("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + height);
    }
}
