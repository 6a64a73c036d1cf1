/*
 * Builds and drives a debug panel on the landscape HUD that overrides the parallax settings of a
 * photo landscape. It has an enable toggle, a quality dialog, focus, radius and speed sliders, and
 * a dump button. The panel keeps its own copy of the values in fields. refresh reads them from
 * DebugOptions.parallax, builds the panel the first time, syncs the widgets, and applyToLandscape
 * pushes the fields to the PhotoLandscapeView. Slider drags update the fields and the view at
 * once, while slider releases and most button toggles save to DebugOptions through the
 * SystemContext task runner. Option changes come back through optionsListener, which refreshes the
 * panel; init subscribes and builds, and dispose unsubscribes.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import app.format.LandscapeContentFragment;
import app.hud.BaseHudView;
import app.json.JsonUtils;
import app.landscape.core.TextField;
import app.layout2.ColumnLayout;
import app.layout2.RowLayout;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.ui.skins.ValueSlider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import photo.PhotoLandscape;
import photo.PhotoLandscapeView;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.ui.LayoutContainer;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.ParallaxInfo;
import yo.lib.mp.model.options.DebugOptions;

public class ParallaxDebugPanel {

    /**
     * With the pattern "0.##" the dump output keeps at most two fraction digits and drops trailing
     * zeros, so 1.0 prints "1", 0.5 prints "0.5" and 0.256 prints "0.26".
     */
    static DecimalFormat decimalFormat;
    static {
        // Using US locale to avoid problems: with coma/dot separator.
        decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0.##");
    }

    /**
     * Added to YoModel.options.onChange in init and removed in dispose. Each change is reposted to
     * the host's GL thread controller so refresh touches the widgets from there.
     */
    private EventListener optionsListener = new EventListener<Event2>() {


        private Unit refreshPanel() {
            ParallaxDebugPanel.this.refresh();
            return null;
        }

        @Override
        public void onEvent(Event2 e) {
            host.getGlThreadController().post(() -> refreshPanel());
        }
    };

    /**
     * Flips the local flag and greys out the widgets at once, then saves the new state on the task
     * runner. Any option change that follows runs refresh, which reads enabled back from the
     * options.
     */
    private EventListener<Event2> enableListener = new EventListener<Event2>() {
        
        private Unit applyEnabled() {
            DebugOptions.parallax.setEnabled(enabled);
            return null;
        }
        
        @Override
        public void onEvent(Event2 event) {
            enabled = !(enabled);
            updateEnabledState();
            SystemContext.getInstance().getTaskRunner().post(() -> applyEnabled());
        }
    };

    private EventListener<Event2> qualityListener = (Event2 e) -> {
        onQualityClicked(e);
    };

    private EventListener<Event2> radiusLockListener = (Event2 e) -> {
        onRadiusLockClicked(e);
    };

    /**
     * Saves the inverse of the stored visibility and shows or hides speedContainer right away,
     * without waiting for the options round trip.
     */
    private EventListener<Event2> speedVisibleListener = new EventListener<Event2>() {

        private static Unit applySpeedVisible (DebugOptions.Parallax p, boolean visible) {
            p.setSpeedVisible(visible);
            return null;
        }

        @Override
        public void onEvent(Event2 event) {
            DebugOptions.Parallax p = DebugOptions.parallax;
            boolean visible = !(p.isSpeedVisible());
            SystemContext.getInstance().getTaskRunner().post(() -> applySpeedVisible(p, visible));
            speedContainer.setVisible(visible);
        }
    };
    
    /**
     * Logs a JSON fragment meant to be pasted as a parallaxMap entry. Quality appears only when
     * above 1, so -1 (no override) and 1 are both left out. Focus and speed are written as
     * formatted strings. radiusFactor is a single string when x equals y, and an object with x and
     * y otherwise: radius (0.2, 0.2) gives "0.2", while (0.2, 0.3) gives x "0.2", y "0.3".
     */
    private EventListener<Event2> dumpListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 event) {
            JSONObject jo = new JSONObject();
            if (quality > 1) {
                JsonUtils.putInt(jo, "quality", quality);
            }
            JsonUtils.putString(jo, "focus", decimalFormat.format(focus));
            if (radius.x == radius.y) {
                JsonUtils.putString(jo, "radiusFactor", decimalFormat.format(radius.x));
            }
            else {
                JSONObject radiusJo = JsonUtils.optJSONObject(jo, "radiusFactor", true);
                JsonUtils.putString(radiusJo, "x", decimalFormat.format(radius.x));
                JsonUtils.putString(radiusJo, "y", decimalFormat.format(radius.y));
            }
            JsonUtils.putString(jo, "speedRps", decimalFormat.format(speedRps));
            String json = "\"parallaxMap\": " + JsonUtils.toJsonString(jo) + ",\n";
            Log2.info("Parallax info...\n" + json);
        }
    };
    
    /**
     * Fires while the focus slider is dragged. It updates the field and the view live but saves
     * nothing; saving waits for focusListener on release.
     */
    private EventListener<Object> focusChangeListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            focus = focusSlider.getValue();
            applyToLandscape();
        }
    };
    
    private EventListener<Object> focusListener = new EventListener<Object>() {

        private Unit applyFocus() {
            DebugOptions.parallax.setFocus(focus);
            return null;
        }

        @Override
        public void onEvent(Object e) {
            SystemContext.getInstance().getTaskRunner().post(() -> applyFocus());
        }
    };

    private EventListener<Object> radiusChangeListener = (Object e) -> {
        onRadiusChanged(e);
    };

    /**
     * Fires when either radius slider is released. It saves the radius point that onRadiusChanged
     * already filled from the sliders during the drag.
     */
    private EventListener<Object> radiusSavedListener = new EventListener<Object>() {

        private Unit applyRadius() {
            DebugOptions.parallax.setRadius(radius);
            return null;
        }
        
        @Override
        public void onEvent(Object e) {
            SystemContext.getInstance().getTaskRunner().post(() -> applyRadius());
        }
    };
    
    /**
     * Live update during a speed drag, in the same way as focus; speedSavedListener saves on
     * release.
     */
    private EventListener<Object> speedChangeListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            speedRps = speedSlider.getValue();
            applyToLandscape();
        }
    };
    
    private EventListener<Object> speedSavedListener = new EventListener<Object>() {

        private Unit applySpeedRps() {
            DebugOptions.parallax.setSpeedRps(speedRps);
            return null;
        }

        @Override
        public void onEvent(Object e) {
            SystemContext.getInstance().getTaskRunner().post(() -> applySpeedRps());
        }
    };
    
    /**
     * Puts the speed back to ParallaxInfo.SPEED_RPS, moves the slider to it, and saves that value.
     */
    private EventListener<Event2> speedResetListener = new EventListener<Event2>() {

        private Unit applySpeedRps() {
            DebugOptions.parallax.setSpeedRps(speedRps);
            return null;
        }

        @Override
        public void onEvent(Event2 e) {
            speedRps = ParallaxInfo.SPEED_RPS;
            speedSlider.setValue(speedRps);
            SystemContext.getInstance().getTaskRunner().post(() -> applySpeedRps());
        }
    };

    /**
     * Runs when the host's landscape changes, so that a newly loaded photo landscape gets the
     * current overrides.
     */
    private EventListener<Event2> landscapeListener = (Event2 e) -> {
        onSpeedChanged(e);
    };
    
    private LandscapeContentFragment host;
    private LayoutContainer panel;
    private Button2 enableButton;
    private Button2 qualityButton;
    private ValueSlider focusSlider;
    private ValueSlider radiusSlider;
    private ValueSlider radiusYSlider;
    private Button2 radiusLockButton;
    private Button2 speedVisibleButton;
    private LayoutContainer speedContainer;
    private ValueSlider speedSlider;

    /**
     * enabled starts true; refresh overwrites it from the options.
     */
    private boolean enabled = true;
    /**
     * -1 means no quality override, the same value the "Default" dialog item produces.
     */
    private int quality = -1;
    /**
     * NaN until refresh copies a focus from the options; createPanel and updateFocusSlider leave
     * the slider untouched while it is NaN.
     */
    private float focus = Float.NaN;
    private Point2 radius = new Point2();
    private float speedRps = Float.NaN;

    public ParallaxDebugPanel(LandscapeContentFragment host) {
        this.host = host;
    }

    /**
     * Builds a column with several parts: row one holds enable, quality, focus and dump; row two
     * holds radius, the lock button and the speed-visibility "s" button; then the radius.y slider
     * sits directly in the column; last comes speedContainer with the speed slider and the "r"
     * reset button. Spacing and widths are scaled by the UI density. The radius sliders and the
     * lock button get their listeners in updateRadiusSliders, not here.
     */
    private LayoutContainer createPanel() {
        DebugOptions.Parallax o = DebugOptions.parallax;
        UiManager um = host.getLandscapeView().getStage().getUiManager();
        float density = um.getDensity();
        
        ColumnLayout mainLayout = new ColumnLayout();
        mainLayout.setSpacing(12 * density);
        mainLayout.setPaddingLeft(10 * density);
        mainLayout.setPaddingTop(20 * density);
        LayoutContainer panel = new LayoutContainer(mainLayout);
        panel.setName("Parallax Panel");
        
        RowLayout row1 = new RowLayout();
        row1.setSpacing(10 * density);
        LayoutContainer rowContainer1 = new LayoutContainer(row1);
        panel.addChild(rowContainer1);
        
        enableButton = new Button2();
        enableButton.init();
        enableButton.setAlignment(1);
        enableButton.onAction.add(enableListener);
        rowContainer1.addChild(enableButton);
        
        qualityButton = new Button2();
        qualityButton.init();
        qualityButton.setAlignment(1);
        qualityButton.onAction.add(qualityListener);
        rowContainer1.addChild(qualityButton);
        
        focusSlider = new ValueSlider();
        focusSlider.setFontStyle(um.getTheme().getSmallFontStyle());
        focusSlider.setWidth(160 * density);
        focusSlider.setLabel("Focus ");
        focusSlider.setValueFormatter(new ValueSlider.ValueFormatter() {
            @Override
            public String format(float value) {
                return String.format(Locale.US, "%.2f", value);
            }
        });
        focusSlider.setMinValue(0);
        focusSlider.setMaxValue(1);
        if (!Float.isNaN(focus)) {
            focusSlider.setValue(focus);
        }
        focusSlider.changed.add(focusChangeListener);
        focusSlider.released.add(focusListener);
        rowContainer1.addChild(focusSlider);
        
        Button2 dumpButton = new Button2();
        dumpButton.init();
        dumpButton.fontStyle = um.getTheme().getSmallFontStyle();
        dumpButton.ensureLabel().setText("dump");
        dumpButton.setAlignment(1);
        dumpButton.onAction.add(dumpListener);
        rowContainer1.addChild(dumpButton);
        
        RowLayout row2 = new RowLayout();
        row2.setSpacing(10 * density);
        LayoutContainer rowContainer2 = new LayoutContainer(row2);
        panel.addChild(rowContainer2);
        
        radiusSlider = createSlider();
        radiusSlider.setWidth(250 * density);
        radiusSlider.setLabel("Radius ");
        if (!Float.isNaN(radius.x)) {
            radiusSlider.setValue(radius.x);
        }
        rowContainer2.addChild(radiusSlider);

        radiusYSlider = createSlider();
        radiusYSlider.setWidth(250 * density);
        radiusYSlider.setLabel("Radius.y ");
        if (!Float.isNaN(radius.y)) {
            radiusYSlider.setValue(radius.y);
        }
        panel.addChild(radiusYSlider);
        // Only shown when unlocked, because when locked y simply copies x.
        radiusYSlider.setVisible(!o.isRadiusLocked());

        radiusLockButton = new Button2();
        radiusLockButton.init();
        radiusLockButton.setAlignment(1);
        rowContainer2.addChild(radiusLockButton);

        speedVisibleButton = new Button2();
        speedVisibleButton.init();
        speedVisibleButton.setText("s");
        speedVisibleButton.setAlignment(1);
        speedVisibleButton.onAction.add(speedVisibleListener);
        rowContainer2.addChild(speedVisibleButton);

        RowLayout row3 = new RowLayout();
        row3.setSpacing(10 * density);
        speedContainer = new LayoutContainer(row3);
        panel.addChild(speedContainer);
        speedContainer.setVisible(o.isSpeedVisible());

        speedSlider = createSlider();
        speedSlider.setWidth(250 * density);
        speedSlider.setLabel("Speed ");
        // Unlike focus and radius, the speed value is passed to the slider even while it is still
        // NaN.
        speedSlider.setValue(speedRps);
        speedContainer.addChild(speedSlider);
        speedContainer.setVisible(o.isSpeedVisible());
        speedSlider.changed.add(speedChangeListener);
        speedSlider.released.add(speedSavedListener);

        Button2 speedResetButton = new Button2();
        speedResetButton.init();
        speedResetButton.setText("r");
        speedResetButton.setAlignment(1);
        speedResetButton.onAction.add(speedResetListener);
        speedContainer.addChild(speedResetButton);
        
        return panel;
    }

    private String enabledText() {
        return this.enabled ? "on" : "off";
    }

    /**
     * Walks from the HUD's landscape to its info and on to the default view's manifest. It returns
     * null when no landscape or no info is loaded. The update methods use it while overrides are
     * off, so the widgets show the landscape's own values.
     */
    private ParallaxInfo getParallaxInfo() {
        Landscape lc = this.host.getLandscapeView().getHud().getLandscape();
        if (lc == null) return null;
        LandscapeInfo info = lc.getInfo();
        if (info == null) return null;
        return info.getDefaultView().getManifest().getParallaxInfo();
    }

    private Unit onQualityRequested() {
        showQualityDialog();
        return null;
    }

    /**
     * The dialog is opened from a task posted to the SystemContext task runner rather than
     * straight from the button event.
     */
    private void onQualityClicked(Event2 e) {
        SystemContext.getInstance().getTaskRunner().post(() -> onQualityRequested());
    }

    private static Unit lockRadius(DebugOptions.Parallax p, boolean l) {
        p.setRadiusLocked(l);
        return null;
    }

    /**
     * Takes the new lock state as the inverse of the stored one and saves it asynchronously. It
     * then rereads the radius from the sliders, resyncs the radius widgets and reapplies them to
     * the view.
     */
    private void onRadiusLockClicked(Event2 e) {
        DebugOptions.Parallax o = DebugOptions.parallax;
        boolean l = !o.isRadiusLocked();
        SystemContext.getInstance().getTaskRunner().post(() -> lockRadius(o, l));
        readRadiusFromSliders();
        updateRadiusSliders();
        applyToLandscape();
    }

    private void onRadiusChanged(Object e) {
        readRadiusFromSliders();
        applyToLandscape();
    }

    private void onSpeedChanged(Object e) {
        applyToLandscape();
    }
    
    private Unit onQualityApplied() {
        Log2.info("Quality selected, quality=" + quality);
        applyToLandscape();
        updateQualityText();
        return null;
    }
    
    /**
     * The dialog index maps straight to the quality, so picking "3" (index 3) sets quality 3.
     * Index 0, "Default", becomes -1. The value is stored in DebugOptions right away, applied on
     * the GL thread, and the dialog is closed.
     */
    private void onQualitySelected (DialogInterface dialog,
             int index) {
        
        quality = index;
        // Item 0 ("Default") means no quality override
        if (index == 0) {
            quality = -1;
        }
        DebugOptions.parallax.setQuality(quality);
        host.getGlThreadController().post(() -> onQualityApplied());
        dialog.dismiss();
    }
    
    /**
     * Only the value widgets are disabled; the enable button stays active so the overrides can be
     * turned back on. The quality label is redrawn because its text depends on enabled.
     */
    private void updateEnabledState() {
        focusSlider.setEnabled(enabled);
        qualityButton.setEnabled(enabled);
        radiusSlider.setEnabled(enabled);
        radiusYSlider.setEnabled(enabled);
        speedSlider.setEnabled(enabled);
        updateQualityText();
    }
    
    /**
     * When the options mark the panel visible, it copies quality, focus, speed and a non-null
     * radius into the fields, builds and attaches the panel on first use, then syncs every widget
     * and the view. When the options hide it, an existing panel is hidden and applyToLandscape
     * turns the overrides off. If the panel was never built, a hidden state does nothing.
     */
    private void refresh() {
        BaseHudView hv = host.getLandscapeView().getHud();
        DebugOptions.Parallax op = DebugOptions.parallax;
        if (op.isPanelVisible()) {
            quality = op.getQuality();
            focus = op.getFocus();
            speedRps = op.getSpeedRps();
            Point2 newRadius = op.getRadius();
            if (newRadius != null) {
                radius.copyFrom(newRadius);
            }
            if (panel == null) {
                panel = createPanel();
                hv.getHud().addChild(panel);
            }
            panel.setVisible(true);
            enabled = op.isEnabled();
            updateEnabledState();
            TextField tf = enableButton.ensureLabel();
            enableButton.invalidate();
            tf.setText(enabledText());
            updateQualityText();
            updateFocusSlider();
            updateRadiusSliders();
            updateSpeedSlider();
            applyToLandscape();
        }
        else if (panel != null) {
            panel.setVisible(false);
            applyToLandscape();
            hv.invalidate();
        }
    }

    private void updateFocusSlider() {
        // While disabled, the slider shows the landscape's own focus, or 0 when there is no info.
        // A NaN is then turned into 0.
        float value = focus;
        if (!enabled) {
            ParallaxInfo info = getParallaxInfo();
            value = info != null ? info.getFocus() : 0;
        }
        value = !Float.isNaN(value) ? value : 0;
        if (!Float.isNaN(value)) {
            focusSlider.setValue(value);
        }
    }

    /**
     * Only a PhotoLandscape whose view is a PhotoLandscapeView is changed; any other landscape is
     * skipped. The overrides are active only while the panel is visible and enabled. Otherwise the
     * view gets NaN speed and focus, quality -1 and a null offset instead of the fields.
     */
    private void applyToLandscape() {
        Landscape lc = host.getLandscapeView().getHud().getLandscape();
        if (!(lc instanceof PhotoLandscape)) return;
        boolean isActive = DebugOptions.parallax.isPanelVisible() && this.enabled;
        Object view = lc.getLandscapeView();
        if (!(view instanceof PhotoLandscapeView)) return;
        PhotoLandscapeView v = (PhotoLandscapeView)view;
        v.setParallaxEnabled(isActive);
        v.setSpeed(isActive ? speedRps : Float.NaN);
        v.setQuality(isActive ? quality : -1);
        v.setFocus(isActive ? focus : Float.NaN);
        v.setParallaxOffset(isActive ? radius : null);
    }

    /**
     * The label is "Q" followed by the quality, with no number for -1: quality 3 shows "Q3", -1
     * shows "Q". While disabled it shows the landscape's quality, or 0 ("Q0") when there is no
     * info.
     */
    private void updateQualityText() {
        TextField tf = qualityButton.ensureLabel();
        qualityButton.invalidate();
        int q = quality;
        if (!this.enabled) {
            q = !this.enabled ? 0 : 0;
            ParallaxInfo pi = getParallaxInfo();
            if (pi != null) {
                q = pi.getQuality();
            }
        }
        tf.setText("Q" + (q == -1 ? "" : q));
    }

    /**
     * When locked, y copies x: an x slider value of 0.4 gives radius (0.4, 0.4). When unlocked, y
     * comes from its own slider.
     */
    private void readRadiusFromSliders() {
        radius.x = radiusSlider.getValue();
        DebugOptions.Parallax o = DebugOptions.parallax;
        if (o.isRadiusLocked()) {
            radius.y = radius.x;
        } else {
            radius.y = radiusYSlider.getValue();
        }
    }

    private void updateRadiusSliders() {
        // Detach listeners while the values are set programmatically
        radiusSlider.changed.remove(radiusChangeListener);
        radiusSlider.released.remove(radiusSavedListener);
        radiusYSlider.changed.remove(radiusChangeListener);
        radiusYSlider.released.remove(radiusSavedListener);
        radiusLockButton.onAction.remove(radiusLockListener);

        // While disabled, the sliders show the landscape's radiusFactor, or (0, 0) when there is
        // no info.
        float x = radius.x;
        float y = radius.y;
        if (!this.enabled) {
            ParallaxInfo pi = getParallaxInfo();
            x = y = 0;
            if (pi != null) {
                Point2 factor = pi.getRadiusFactor();
                x = factor.x;
                y = factor.y;
            }
        }
        radiusSlider.setValue(x);
        radiusYSlider.setValue(y);
        DebugOptions.Parallax o = DebugOptions.parallax;
        boolean isLocked = o.isRadiusLocked();
        TextField tf = radiusLockButton.ensureLabel();
        radiusLockButton.invalidate();
        tf.setText(lockText(isLocked));
        radiusYSlider.setVisible(!isLocked);

        // The parent's layout is invalidated so the column reflows when the radius.y slider is
        // shown or hidden.
        LayoutContainer pa = (LayoutContainer)radiusYSlider.parent;
        pa.invalidate();

        // Each call removes the listeners before adding them back, so repeated refreshes do not
        // register them more than once. The first call is the one that attaches them at all.
        radiusSlider.changed.add(radiusChangeListener);
        radiusSlider.released.add(radiusSavedListener);
        radiusYSlider.changed.add(radiusChangeListener);
        radiusYSlider.released.add(radiusSavedListener);
        radiusLockButton.onAction.add(radiusLockListener);
    }

    private void updateSpeedSlider() {
        // While disabled, the slider shows the landscape's own speed, or 0 when there is no info.
        // A NaN leaves the slider where it is.
        float value = speedRps;
        if (!this.enabled) {
            value = 0;
            ParallaxInfo pi = getParallaxInfo();
            if (pi != null) {
                value = pi.getSpeedRps();
            }
        }
        if (!Float.isNaN(value)) {
            speedSlider.setValue(value);
        }
    }

    /**
     * Shared setup for the radius and speed sliders: a range of 0 to 1 and labels with two
     * decimals in US format, the same as the focus slider.
     */
    private ValueSlider createSlider() {
        ValueSlider result = new ValueSlider();
        result.setValueFormatter(new ValueSlider.ValueFormatter() {
            @Override
            public String format(float value) {
                return String.format(Locale.US, "%.2f", value);
            }
        });
        result.setMinValue(0);
        result.setMaxValue(1);
        return result;
    }

    /**
     * The unsubscription runs through the task runner's execute, matching the way init subscribed.
     */
    public void dispose() {
        Function0<Unit> runnable = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                YoModel.options.onChange.remove(optionsListener);
                return null;
            }
        };
        SystemContext.getInstance().getTaskRunner().execute(runnable);
    }

    public LayoutContainer getPanel() {
        return panel;
    }

    /**
     * Preselects the current quality: -1 selects item 0, "Default", while quality 4 selects index
     * 4, the item "4".
     */
    public void showQualityDialog() {
        CharSequence[] itemTitles = { "Default", "1", "2", "3", "4", "5" };

        AlertDialog.Builder adb=new AlertDialog.Builder(host.getContext());
        adb.setTitle("Parallax quality");
        int selectedIndex = quality != -1 ? quality : 0;
        adb.setSingleChoiceItems(itemTitles, selectedIndex, (dialog, which) -> {
            onQualitySelected(dialog, which);
        });
        adb.create().show();
    }

    /**
     * Subscribes to option changes on the task runner, builds and syncs the panel at once with
     * refresh, then listens for landscape changes on the HUD's landscape host.
     */
    public void init() {

        Function0<Unit> runnable = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                YoModel.options.onChange.add(optionsListener);
                return null;
            }
        };
        SystemContext.getInstance().getTaskRunner().execute(runnable);
        refresh();
        this.host.getLandscapeView().getHud().getLandscapeHost().landscapeChanged.add(landscapeListener);
    }

    /**
     * The lock button's label: "+" when the radius is locked, "-" when it is not.
     */
    private String lockText(boolean l) {
        return l ? "+" : "-";
    }
}
