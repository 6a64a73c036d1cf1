package rs.lib.mp.gl.actor;

import app.buffer.DepthScaler;
import app.time.Ticker;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.InputEvent;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Sizeable;
import rs.lib.mp.script.Script;

/**
 * A display object that lives in the landscape's world: it holds its content (a symbol or a body)
 * and places it on screen from its world position through its projector (DepthScaler), so that
 * screen x is worldX scaled to the depth worldZ, screen y is worldY projected toward the horizon and
 * the actor shrinks with depth. Without a projector the world position is the screen position.
 * Velocities (vx, vy, vz) are read by the scripts that move the actor; the actor ticks its script
 * from its ticker, passes its play state on to it, and turns presses into drags and taps.
 */
public class Actor extends DisplayObjectContainer implements Sizeable {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;

    public float vx;
    public float vy;
    public float vz;
    public boolean toDisposeOnExit = true;
    public final Signal<ActorEvent> onDisposed = new Signal<>();
    public final Signal<Event2> onFlipX = new Signal<>();
    public final Signal<Event2> onControlPoint = new Signal<>();

    private final DisplayObject content;
    private DepthScaler projector;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float screenX;
    private float screenY;
    private float zScale = 1f;
    private float scale = 1f;
    private int direction = DIRECTION_RIGHT;
    private boolean flipX;
    private float width;
    private float height;
    private Script script;
    private Ticker ticker;
    private boolean play;
    private boolean playSimulation;
    private boolean zOrderUpdateEnabled;
    private boolean pressed;
    private Point2 dragStartPoint;
    private boolean horizontalDragged;
    private boolean verticalDragged;

    private final EventListener<Event2> onTickerTick = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 value) {
            Ticker t = ticker;
            if (t != null) tick(t.delta);
        }
    };

    public Actor(DisplayObject content) {
        this.content = content != null ? content : new DisplayObjectContainer();
        addChild(this.content);
    }

    public DisplayObject getContent() {
        return content;
    }

    /**
     * The content as a container; the actor's symbols are containers of named children.
     */
    public DisplayObjectContainer getContainer() {
        return (DisplayObjectContainer) content;
    }

    // world position and projection

    public DepthScaler getProjector() {
        return projector;
    }

    public void setProjector(DepthScaler value) {
        projector = value;
        updateProjection();
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        updateProjection();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        updateProjection();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        updateProjection();
    }

    public float getScreenX() {
        return screenX;
    }

    /**
     * Places the actor at screen x at its current depth, by setting worldX to what projects there.
     */
    public void setScreenX(float value) {
        DepthScaler p = projector;
        setWorldX(isProjected() ? p.scaleToReference(value, worldZ) : value);
    }

    public float getScreenY() {
        return screenY;
    }

    /**
     * Places the actor at screen y at its current depth, by setting worldY to what projects there.
     */
    public void setScreenY(float value) {
        DepthScaler p = projector;
        setWorldY(isProjected() ? p.unprojectOffset(value, worldZ) : value);
    }

    /**
     * How much the actor is scaled down by its depth: 1 without a projector.
     */
    public float getZScale() {
        return zScale;
    }

    private boolean isProjected() {
        return projector != null && worldZ != 0f;
    }

    /**
     * Screen x = worldX * reference / worldZ, screen y = projectOffset(worldY, worldZ), and the
     * actor's scale is its own scale times reference / worldZ, negated in x while flipped.
     */
    private void updateProjection() {
        float sx = worldX;
        float sy = worldY;
        float zs = 1f;
        DepthScaler p = projector;
        if (isProjected()) {
            sx = p.scaleFromReference(worldX, worldZ);
            sy = p.projectOffset(worldY, worldZ);
            zs = p.scaleFromReference(1f, worldZ);
        }
        screenX = sx;
        screenY = sy;
        zScale = zs;
        setX(sx);
        setY(sy);
        float s = scale * zs;
        super.setScale(flipX ? -s : s, s);
        if (zOrderUpdateEnabled) setPseudoZ(worldZ);
        if (getCustomTransform() != null) invalidateWorldTransform(false);
    }

    /**
     * The actor's own scale, before the depth scale.
     */
    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float value) {
        scale = value;
        updateProjection();
    }

    /**
     * Copies the depth into the display order, so that PseudoZSorter draws farther actors first.
     */
    public void reflectZ() {
        setPseudoZ(worldZ);
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    /**
     * While enabled, the display order follows every change of depth.
     */
    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
        if (value) reflectZ();
    }

    // direction and flip

    public int getDirection() {
        return direction;
    }

    /**
     * Direction 1 is left, 2 is right; an actor heading left is flipped.
     */
    public void setDirection(int value) {
        direction = value;
        setFlipX(value == DIRECTION_LEFT);
    }

    public int getDirectionSign() {
        return direction == DIRECTION_LEFT ? -1 : 1;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public void setFlipX(boolean value) {
        if (flipX == value) return;
        flipX = value;
        updateProjection();
        onFlipX.dispatch(new Event2("flipX"));
    }

    // size

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public void setWidth(float value) {
        width = value;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public void setHeight(float value) {
        height = value;
    }

    @Override
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Takes the size from the content and makes the hit area the rectangle of that size standing
     * on the actor's origin (centred in x, above it in y).
     */
    public void autoSizeAndHitArea() {
        Point2 size = new Point2();
        DisplayUtil.computeBounds(content, size);
        width = size.x;
        height = size.y;
        setHitRect(new Rectangle(-width / 2, -height, width, height));
    }

    // script, ticker and play

    public Script getScript() {
        return script;
    }

    public void setScript(Script value) {
        script = value;
    }

    /**
     * Cancels the running script, then starts the given one with the actor's play state; the actor
     * ticks it from then on.
     */
    public void runScript(Script value) {
        Script old = script;
        if (old != null && old != value && old.isRunning) old.cancel();
        script = value;
        value.setPlaySimulation(playSimulation);
        value.setPlay(play);
        value.start();
    }

    public Ticker getTicker() {
        return ticker;
    }

    /**
     * The clock that ticks the actor; null stops its ticks.
     */
    public void setTicker(Ticker value) {
        if (ticker == value) return;
        if (ticker != null) ticker.onTick.remove(onTickerTick);
        ticker = value;
        if (value != null) value.onTick.add(onTickerTick);
    }

    /**
     * Advances the actor by dt ms: its script runs its step.
     */
    public void tick(long dt) {
        Script s = script;
        if (s != null && s.isRunning) s.tick(dt);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        Script s = script;
        if (s != null) s.setPlay(value);
        doPlay(value);
    }

    protected void doPlay(boolean value) {
    }

    public boolean isPlaySimulation() {
        return playSimulation;
    }

    /**
     * While set, the actor's script runs even when the actor does not play.
     */
    public void setPlaySimulation(boolean value) {
        playSimulation = value;
        Script s = script;
        if (s != null) s.setPlaySimulation(value);
    }

    // route

    /**
     * The actor reached a control point of its route.
     */
    public void controlPoint() {
        onControlPoint.dispatch(new Event2("controlPoint"));
    }

    /**
     * The actor left the scene; it is disposed unless toDisposeOnExit is off.
     */
    public void exited() {
        doExited();
        if (toDisposeOnExit && !isDisposed()) dispose();
    }

    protected void doExited() {
    }

    @Override
    protected void doDispose() {
        setTicker(null);
        super.doDispose();
        onDisposed.dispatch(new ActorEvent("disposed", this));
    }

    // input

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Where the current press began, in stage coordinates.
     */
    public Point2 getDragStartPoint() {
        return dragStartPoint;
    }

    /**
     * The press moved past the drag threshold sideways (the touch dispatcher marks the event
     * handled).
     */
    public boolean isHorizontalDragged() {
        return horizontalDragged;
    }

    /**
     * The press moved past the drag threshold up or down (the touch dispatcher stops the event's
     * propagation).
     */
    public boolean isVerticalDragged() {
        return verticalDragged;
    }

    /**
     * A press that is let go before it moved past the drag threshold is a tap.
     */
    @Override
    protected void doMotion(InputEvent e) {
        if (e.isStart()) {
            pressed = true;
            dragStartPoint = new Point2(e.getX2(), e.getY2());
            horizontalDragged = false;
            verticalDragged = false;
        } else if (e.isMove()) {
            if (e.isHandled()) horizontalDragged = true;
            if (e.isPropagationStopped()) verticalDragged = true;
        }
        Script s = script;
        ActorBehavior behavior = s instanceof ActorBehavior ? (ActorBehavior) s : null;
        if (behavior != null) behavior.doMotion(e);
        if (e.isUp()) {
            boolean isTap = pressed && !horizontalDragged && !verticalDragged && e.getEventType() != InputEvent.TYPE_CANCEL;
            pressed = false;
            if (isTap) {
                doTap(e);
                if (behavior != null) behavior.doTap(e);
            }
        }
    }

    protected void doTap(InputEvent e) {
    }
}
