/*
 * Lays out the classic wallpaper screen: an optional inspector at the top right, the landscape
 * panel below it, the location title in the centre, then stage-sized layers such as the top cover,
 * shifted landscape camera, dark glass and debug monitor. The inspector holder is made in
 * initChildren and dropped before disposal, and doLayout returns at once while it is null, so
 * layout only works between those two calls. Options are reread on each pass, so a changed option
 * shows on the next layout.
 */
package app.wallpaper.view;

import app.debug.NanoMonitor;
import app.display.DisplayInsets;
import app.gl.render.TopCoverRenderable;
import app.hud.LandscapePanel;
import app.prompt.Log2;
import app.wallpaper.WallpaperOptions;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadControllers;

import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeHost;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

public class ClassicWallpaperViewController extends WallpaperLandscapeView {
    private ClassicInspectorHolder inspectorHolder;

    public ClassicWallpaperViewController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    /**
     * Returns 0 while visible, otherwise 0.75 of the display inset truncated, e.g. inset 96 gives
     * 72; -1 when shift is off, though doLayout only calls this with shift enabled.
     */
    private int computeTopInset() {
        int dimensionPixelSize = WallpaperOptions.shift.isEnabled() ? (int) (DisplayInsets.getInstance().getInset() * 0.75f) : -1;
        return visible ? 0 : dimensionPixelSize;
    }

    @Override
    protected void initChildren() {
        inspectorHolder = new ClassicInspectorHolder(engine.glModel);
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
        if (this.inspectorHolder == null) {
            return;
        }
        Stage stage = requireStage();
        float density = stage.getUiManager().getDensity();
        float sideMargin = 10.0f * density;
        float spacing = 2.5f * density;
        // Sizes are density-scaled: with density 2 the side margin is 20, spacing 5 and the first
        // row starts at 180.
        float top = 90.0f * density;
        boolean isVisible = WallpaperOptions.inspector.isVisible();
        ClassicInspector inspectorController = this.inspectorHolder.getInspector();
        // The inspector is made lazily on the first visible pass and added to the hud once; later
        // passes only toggle its visibility, so it is non-null whenever isVisible holds below.
        if (isVisible && inspectorController == null) {
            inspectorController = this.inspectorHolder.createInspector();
            hud.addChild(inspectorController);
        }
        if (inspectorController != null) {
            inspectorController.setVisible(isVisible);
        }
        if (isVisible) {
            inspectorController.validate();
            // Right-aligned inside the side margin: width 1080, margin 20 and inspector width 400
            // give x 660; top then moves below it by its height plus spacing.
            inspectorController.setX((float) Math.floor((getWidth() - sideMargin) - inspectorController.getWidth()));
            inspectorController.setY((float) Math.floor(top));
            top = top + inspectorController.getHeight() + spacing;
        }
        LandscapePanel landscapePanel = this.landscapePanel;
        if ((landscapePanel != null ? 1 : 0) != 0) {
            landscapePanel.validate();
            // Centred horizontally and placed at top, which is 90 dp or just below the inspector.
            landscapePanel.setX((float) ((int) ((getWidth() / 2.0f) - (landscapePanel.getWidth() / 2.0f))));
            landscapePanel.setY(top);
        }
        LocationTitleView locationTitleView = this.locationTitleView;
        if (locationTitleView.isVisible()) {
            locationTitleView.validate();
            locationTitleView.setX((float) Math.floor((getWidth() / 2.0f) - (locationTitleView.getWidth() / 2.0f)));
            locationTitleView.setY((float) Math.floor((getHeight() / 2.0f) - (locationTitleView.getHeight() / 2.0f)));
        }
        int width = stage.getWidth();
        int height = stage.getHeight();
        // A zero-size stage skips every stage-sized layer and the render request, and only logs
        // the size.
        if (width != 0) {
            if (height != 0) {
                boolean isDarkStatusBarBackground = WallpaperOptions.isDarkStatusBarBackground();
                // The top cover is nested only with a dark status bar and no dark glass; it then
                // spans the stage width and 82 dp.
                boolean showTopCover = isDarkStatusBarBackground && !WallpaperOptions.isDarkGlass();
                TopCoverRenderable topCover = getTopCover_();
                DisplayUtil.nest(this, topCover, showTopCover);
                if (showTopCover) {
                    ColorTransforms.setColor(topCover.requestColorTransform(), 0, 1.0f);
                    topCover.applyColorTransform();
                    topCover.setSize(width, (int) (82.0f * density));
                }
                LandscapeHost landscapeHost = landscapeController.getHost();
                landscapeHost.setSize((float) width, (float) height);
                Landscape landscape = landscapeHost.getLandscape();
                boolean isEnabled = WallpaperOptions.shift.isEnabled();
                // Shifting needs the shift option and a landscape for which isSkyLandscape is
                // false; otherwise layoutPadding stays 0.
                boolean shiftLandscape = isEnabled && !isSkyLandscape(landscape);
                this.layoutPadding = 0;
                if (shiftLandscape) {
                    this.layoutPadding = computeTopInset();
                }
                // Top margin is 50 dp plus padding, e.g. density 2 and padding 72 give 172; the
                // cover moves up by the padding only while not visible.
                landscapeHost.getContext().setTopMargin((density * 50.0f) + ((float) this.layoutPadding));
                setCoverY(visible ? 0 : -this.layoutPadding);
                DisplayUtil.nest(this.container, this.landscapeCamera, shiftLandscape);
                if (shiftLandscape) {
                    this.landscapeCamera.setX(0.0f);
                    float hostHeight = landscapeHost.getHeight();
                    this.landscapeCamera.setY(hostHeight);
                    this.landscapeCamera.setSize(getWidth(), (float) this.layoutPadding);
                    // When shifted, the camera is placed at y hostHeight, padding tall, with
                    // offset hostHeight minus padding, e.g. 1920 and 72 give 1848.
                    this.landscapeCamera.setOffset(hostHeight - ((float) this.layoutPadding));
                }
                // Dark glass covers the whole stage only with its option on and not visible, and
                // is nested in the container.
                boolean showDarkGlass = WallpaperOptions.isDarkGlass() && !visible;
                if (showDarkGlass) {
                    Quad darkGlass = getDarkGlass_();
                    darkGlass.setSize((float) width, (float) height);
                    updateDarkGlassAlpha(darkGlass);
                }
                DisplayUtil.nest(this.container, this.darkGlass, showDarkGlass);
                boolean isNanoMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
                NanoMonitor nanoMonitor = this.nanoMonitor;
                // The debug monitor is added the first time it is enabled and kept afterwards,
                // then shown or hidden and placed at the left edge halfway down.
                if (isNanoMonitorVisible && nanoMonitor.parent == null) {
                    addChild(nanoMonitor);
                }
                nanoMonitor.setVisible(isNanoMonitorVisible);
                if (isNanoMonitorVisible) {
                    nanoMonitor.validate();
                    nanoMonitor.setX(0.0f);
                    nanoMonitor.setY((float) ((int) (((float) height) / 2.0f)));
                }
                // Flushes the current thread controller before asking the GL surface for a frame
                // with the new layout.
                ThreadControllers.getCurrentController().flush();
                this.engine.glSurfaceView.requestRender();
                return;
            }
        }
        Log2.log("WallpaperViewController.doLayout(), stage.width=" + width + ", stage.height=" + height);
    }
}
