package rs.lib.mp.gl.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadBoundTask;

/**
 * The stage's UI services: keyboard focus, the theme (the control style registry), the style
 * values controls read by key (colors and alphas of the current scheme), and the validation of
 * invalid controls, which runs once, deferred, for all controls invalidated meanwhile.
 */
public class UiManager {
    private final Stage stage;
    private final UiFocusManager focusManager = new UiFocusManager(this);
    private UiStyleRegistry styleRegistry;
    private final Map<String, Object> styleValues = new HashMap<>();
    private final Signal<Object> styleSignal = new Signal<>();
    private final Signal<Object> schemeChange = new Signal<>();
    private final LinkedHashSet<UiControl> invalidControls = new LinkedHashSet<>();
    private ThreadBoundTask validateTask;
    /**
     * The stage's own focus source: a control giving the key focus back tells the host through
     * its release events.
     */
    private UiFocusSource focusSource = new UiEventSource(this) {
        @Override
        public void detach() {
            getReleaseEvents().dispatch(null);
        }
    };
    private UiFontStyles fontStyles;

    public UiManager(Stage stage) {
        this.stage = stage;
        // The plain scheme: white content on translucent black backgrounds.
        styleValues.put("color", 0xffffff);
        styleValues.put("alpha", 1f);
        styleValues.put("minorColor", 0xcccccc);
        styleValues.put("focusColor", 0x3f9fff);
        styleValues.put("highlightColor", 0xffffff);
        styleValues.put("backgroundColor", 0x000000);
        styleValues.put("backgroundAlpha", 0.4f);
        styleValues.put("darkBackgroundColor", 0x000000);
        styleValues.put("darkBackgroundAlpha", 0.6f);
        styleValues.put("denseBackgroundAlpha", 0.8f);
    }

    public Stage getStage() {
        return stage;
    }

    public UiFocusManager getFocusManager() {
        return focusManager;
    }

    /**
     * The shared font styles, made for the stage's scale on first use.
     */
    public UiFontStyles getFontStyles() {
        if (fontStyles == null) {
            fontStyles = new UiFontStyles(getScale());
        }
        return fontStyles;
    }

    /**
     * The host's view that the key focus came from; the stage's own source unless the host set one.
     */
    public UiFocusSource getFocusSource() {
        return focusSource;
    }

    public void setFocusSource(UiFocusSource value) {
        focusSource = value;
    }

    public UiStyleRegistry getStyleRegistry() {
        return styleRegistry;
    }

    public void setStyleRegistry(UiStyleRegistry value) {
        styleRegistry = value;
    }

    /**
     * The theme is the style registry that initializes the controls.
     */
    public UiStyleRegistry getTheme() {
        return styleRegistry;
    }

    public void applyTheme(UiStyleRegistry theme) {
        styleRegistry = theme;
        styleSignal.dispatch(null);
    }

    public void setSkin(UiStyleRegistry skin) {
        applyTheme(skin);
    }

    /**
     * Pixels per design unit: the renderer's scale.
     */
    public float getScale() {
        return stage.getRenderer().scale;
    }

    public float getDensity() {
        return getScale();
    }

    public float getDpScale() {
        return getScale();
    }

    /**
     * Dispatched when style values change.
     */
    public Signal<Object> getStyleSignal() {
        return styleSignal;
    }

    /**
     * Dispatched when the color scheme changes (after styleSignal).
     */
    public Signal<Object> getSchemeChange() {
        return schemeChange;
    }

    /**
     * The color stored under key, -1 when there is none.
     */
    public int getColor(String key) {
        Object value = key == null ? null : styleValues.get(key);
        return value instanceof Integer ? (Integer) value : -1;
    }

    /**
     * The alpha (or other number) stored under key, NaN when there is none.
     */
    public float getAlpha(String key) {
        Object value = key == null ? null : styleValues.get(key);
        return value instanceof Float ? (Float) value : Float.NaN;
    }

    public float getFloat(String key) {
        return getAlpha(key);
    }

    /**
     * The style value stored under key (an Integer color or a Float alpha), null when there is none.
     */
    public Object styleValue(String key) {
        return styleValues.get(key);
    }

    /**
     * The current color scheme: every style value by key.
     */
    public Map<String, Object> scheme() {
        return styleValues;
    }

    /**
     * Replaces style values (Integer colors, Float alphas) and tells the controls.
     */
    public void setScheme(Map<String, Object> values) {
        styleValues.putAll(values);
        styleSignal.dispatch(null);
        schemeChange.dispatch(null);
    }

    /**
     * The control is validated in the next deferred pass, or at once by validateControls.
     */
    public void invalidateControl(UiControl control) {
        invalidControls.add(control);
        ThreadBoundTask task = validateTask;
        if (task == null) {
            task = new ThreadBoundTask(this::validateControls, "UiManager.validateControls()", stage.getThreadController());
            validateTask = task;
        }
        task.reschedule();
    }

    /**
     * Validates the controls invalidated so far, in the order they were invalidated. Controls that
     * validation invalidates again wait for the next pass.
     */
    public void validateControls() {
        if (invalidControls.isEmpty()) return;
        ArrayList<UiControl> controls = new ArrayList<>(invalidControls);
        invalidControls.clear();
        for (UiControl control : controls) {
            control.validate();
        }
    }

    public void dispose() {
        invalidControls.clear();
        ThreadBoundTask task = validateTask;
        if (task != null) task.dispose();
        validateTask = null;
    }
}
