package rs.lib.mp.pixi;

import app.core.Logger;
import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadControllers;

/**
 * A node of the display tree. Its local transform is x, y, scale, rotation (radians) around the
 * pivot; the world transform, alpha, visibility and clip are derived from the parent chain and
 * cached until invalidated. World matrices are 6 floats, row-major (see MatrixUtils).
 */
public class DisplayObject {
    public DisplayObjectContainer parent;
    /**
     * Whatever the object's builder keeps with it, such as the description it was built from.
     */
    public Object data;
    private String name;
    private float x;
    private float y;
    private float pivotX;
    private float pivotY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float alpha = 1f;
    private float pseudoZ = Float.NaN;
    private float distance = Float.NaN;
    private boolean visible = true;
    private boolean interactive;
    /**
     * Whether a pointer over this object shows as a button (the hand cursor where the host has one).
     */
    public boolean buttonMode;
    private boolean hit;
    private boolean renderable = true;
    private boolean updateEnabled;
    private boolean disposed;
    private Stage stage;
    private ThreadController threadController = ThreadControllers.getCurrentController();
    private Rectangle hitRect;
    private Rectangle clipRect;
    private DisplayObject mask;
    private int color = 0xffffff;
    private final Signal<InputEvent> onMotion = new Signal<>();
    private Signal<Object> onAddedToStage;

    protected final float[] _worldTransform = new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    private float worldAlpha = 1f;
    private boolean worldVisible = true;
    private final Rectangle worldClipRect = new Rectangle();
    private boolean worldTransformInvalid = true;
    private boolean worldAlphaInvalid = true;
    private boolean worldVisibleInvalid = true;
    private boolean worldClipRectInvalid = true;

    private float[] colorTransform;
    private float[] customTransform;
    private float[] compositeColorTransform;
    private boolean colorTransformInvalid = false;

    public DisplayObject() {
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        if (pivotX == value) return;
        pivotX = value;
        invalidateWorldTransform(true);
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        if (pivotY == value) return;
        pivotY = value;
        invalidateWorldTransform(true);
    }

    public void setPivot(float x, float y) {
        setPivotX(x);
        setPivotY(y);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        if (scaleX == value) return;
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        if (scaleY == value) return;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    /**
     * The horizontal scale; equal to the vertical one after setScale(value).
     */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        setScale(value, value);
    }

    public void setScale(float sx, float sy) {
        setScaleX(sx);
        setScaleY(sy);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        if (rotation == value) return;
        rotation = value;
        invalidateWorldTransform(false);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        invalidateWorldAlpha();
    }

    /**
     * The distance in meters at which the object stands in a landscape, NaN when not set.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float value) {
        distance = value;
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        doSetInteractive(value);
    }

    protected void doSetInteractive(boolean value) {
    }

    /**
     * Whether the last motion event dispatched to this object was inside it.
     */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean value) {
        hit = value;
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean value) {
        renderable = value;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle value) {
        clipRect = value;
        invalidateWorldClipRect();
    }

    /**
     * When set, the object is drawn only where the mask is not drawn.
     */
    public DisplayObject getMask() {
        return mask;
    }

    public void setMask(DisplayObject value) {
        mask = value;
    }

    /**
     * 0xRRGGBB; subclasses that draw a color apply it.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public Signal<InputEvent> getOnMotion() {
        return onMotion;
    }

    /**
     * Dispatched each time the object joins a stage, after doStageAdded.
     */
    public Signal<Object> getOnAddedToStage() {
        if (onAddedToStage == null) onAddedToStage = new Signal<>();
        return onAddedToStage;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public DisplayObjectContainer requireParent() {
        DisplayObjectContainer parent = this.parent;
        if (parent == null) throw new IllegalStateException("Required value was null.");
        return parent;
    }

    /**
     * The controller of the thread that created this object; display objects are used on that
     * thread only.
     */
    public ThreadController getThreadController() {
        ThreadController result = threadController;
        if (result == null) {
            Stage stage = this.stage;
            if (stage != null && stage != this) result = stage.getThreadController();
            if (result == null) result = ThreadControllers.getCurrentController();
            if (result == null) throw new IllegalStateException("No thread controller for " + Thread.currentThread());
            threadController = result;
        }
        return result;
    }

    // stage

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage value) {
        stage = value;
    }

    public Stage requireStage() {
        Stage stage = this.stage;
        if (stage == null) throw new IllegalStateException("Required value was null.");
        return stage;
    }

    public boolean isOnStage() {
        return stage != null;
    }

    public Stage getStageRoot() {
        return stage;
    }

    /**
     * Joining a stage runs doStageAdded after the stage is set; leaving it runs doStageRemoved
     * while the old stage is still set.
     */
    public void setStageRoot(Stage value) {
        Stage old = stage;
        if (old == value) return;
        if (old != null) {
            doStageRemoved();
            stage = null;
        }
        if (value != null) {
            stage = value;
            doStageAdded();
            if (onAddedToStage != null) onAddedToStage.dispatch(null);
        }
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void afterAdded() {
        doAdded();
    }

    public void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    /**
     * Called on the whole subtree when a drag takes over the gesture.
     */
    public void dragged() {
        hit = false;
    }

    // input

    /**
     * Delivers a motion event to this object: first its own doMotion, then the onMotion listeners.
     */
    public void motion(InputEvent e) {
        doMotion(e);
        onMotion.dispatch(e);
    }

    protected void doMotion(InputEvent e) {
    }

    /**
     * Objects that take part in hit testing return true.
     */
    public boolean wantHitTest() {
        return hitRect != null;
    }

    /**
     * x and y are local coordinates. Without a hit rectangle nothing is hit.
     */
    public boolean hitTest(float x, float y) {
        Rectangle rect = hitRect;
        if (rect == null) return false;
        return rect.contains(x, y);
    }

    // dispose

    /**
     * Removes the object from its parent, then runs doDispose. A second call is logged and ignored.
     */
    public void dispose() {
        if (disposed) {
            Logger.severe("DisplayObject.dispose() called twice, name=" + name);
            return;
        }
        DisplayObjectContainer parent = this.parent;
        if (parent != null) parent.removeChild(this);
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }

    // color transform

    public float[] getColorTransform() {
        return colorTransform;
    }

    /**
     * value holds 4 multipliers and 4 offsets (RGBA); null removes the transform. Its values are
     * copied into the object's own array, as callers hand in shared scratch arrays (Stage.v, v2).
     * The composite of this object and its subtree is updated at once.
     */
    public void setColorTransform(float[] value) {
        if (value == null) colorTransform = null;
        else if (value != colorTransform) System.arraycopy(value, 0, requestColorTransform(), 0, 8);
        updateColorTransform();
    }

    /**
     * The own transform, created (identity) on first request; after changing it, call
     * applyColorTransform.
     */
    public float[] requestColorTransform() {
        float[] result = colorTransform;
        if (result == null) {
            result = ColorTransforms.create();
            colorTransform = result;
        }
        return result;
    }

    /**
     * Lights the object and its subtree with the color: their RGB is multiplied by it.
     */
    public void setColorLight(int color) {
        float[] ct = requestColorTransform();
        ColorTransforms.setTint(ct, color, ct[3]);
        setColorTransform(ct);
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean value) {
        colorTransformInvalid = value;
    }

    /**
     * The own transform combined with the parents'; null when neither has one.
     */
    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public void invalidateColorTransform() {
        colorTransformInvalid = true;
    }

    public void applyColorTransform() {
        updateColorTransform();
    }

    public void updateColorTransform() {
        DisplayObjectContainer parent = this.parent;
        float[] parentTransform = parent == null ? null : parent.getCompositeColorTransform();
        float[] own = colorTransform;
        if (parentTransform == null) {
            compositeColorTransform = own;
        } else if (own == null) {
            compositeColorTransform = parentTransform;
        } else {
            float[] result = compositeColorTransform;
            // Never concatenate into an array that belongs to this object or its parent.
            if (result == null || result == own || result == parentTransform) result = ColorTransforms.create();
            compositeColorTransform = ColorTransforms.concat(own, parentTransform, result);
        }
        colorTransformInvalid = false;
    }

    // world state

    public boolean isWorldTransformInvalid() {
        return worldTransformInvalid;
    }

    public boolean isWorldAlphaInvalid() {
        return worldAlphaInvalid;
    }

    public boolean isWorldVisibleInvalid() {
        return worldVisibleInvalid;
    }

    public boolean isWorldClipRectInvalid() {
        return worldClipRectInvalid;
    }

    /**
     * includePivot tells a container to walk its whole subtree even where it is already invalid.
     */
    public void invalidateWorldTransform(boolean includePivot) {
        worldTransformInvalid = true;
        worldClipRectInvalid = true;
    }

    public void invalidateWorldAlpha() {
        worldAlphaInvalid = true;
    }

    public void invalidateWorldVisible() {
        worldVisibleInvalid = true;
    }

    public void invalidateWorldClipRect() {
        worldClipRectInvalid = true;
    }

    public float[] getWorldTransform() {
        if (worldTransformInvalid) updateWorldTransform();
        return _worldTransform;
    }

    /**
     * world = parent world * T(x, y) * R(rotation) * S(scaleX, scaleY) * T(-pivotX, -pivotY).
     */
    protected void updateWorldTransform() {
        float cos = 1f;
        float sin = 0f;
        if (rotation != 0f) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float a = cos * scaleX;
        float b = -sin * scaleY;
        float c = sin * scaleX;
        float d = cos * scaleY;
        float tx = x - (a * pivotX + b * pivotY);
        float ty = y - (c * pivotX + d * pivotY);
        float[] m = _worldTransform;
        DisplayObjectContainer parent = this.parent;
        if (parent == null) {
            m[0] = a;
            m[1] = b;
            m[2] = tx;
            m[3] = c;
            m[4] = d;
            m[5] = ty;
        } else {
            float[] p = parent.getWorldTransform();
            m[0] = p[0] * a + p[1] * c;
            m[1] = p[0] * b + p[1] * d;
            m[2] = p[0] * tx + p[1] * ty + p[2];
            m[3] = p[3] * a + p[4] * c;
            m[4] = p[3] * b + p[4] * d;
            m[5] = p[3] * tx + p[4] * ty + p[5];
        }
        float[] t = customTransform;
        if (t != null) {
            if (parent == null) {
                System.arraycopy(t, 0, m, 0, 6);
            } else {
                float[] p = parent.getWorldTransform();
                m[0] = p[0] * t[0] + p[1] * t[3];
                m[1] = p[0] * t[1] + p[1] * t[4];
                m[2] = p[0] * t[2] + p[1] * t[5] + p[2];
                m[3] = p[3] * t[0] + p[4] * t[3];
                m[4] = p[3] * t[1] + p[4] * t[4];
                m[5] = p[3] * t[2] + p[4] * t[5] + p[5];
            }
        }
        worldTransformInvalid = false;
    }

    // custom transform

    public float[] getCustomTransform() {
        return customTransform;
    }

    /**
     * A 2D matrix that, while set, stands for the object's own position, scale and rotation.
     */
    public void setCustomTransform(float[] value) {
        customTransform = value;
        invalidateWorldTransform(false);
    }

    /**
     * Tells the object that its custom transform's values changed.
     */
    public void customTransformUpdated() {
        invalidateWorldTransform(false);
    }

    /**
     * Whether doUpdateTransform runs every frame.
     */
    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public void setUpdateEnabled(boolean value) {
        updateEnabled = value;
    }

    /**
     * Per frame work of objects with isUpdateEnabled, such as stepping an animation.
     */
    protected void doUpdateTransform() {
    }

    /**
     * Called every frame before drawing.
     */
    public void updateTransform() {
        if (updateEnabled) doUpdateTransform();
        if (worldTransformInvalid) updateWorldTransform();
    }

    public float getWorldAlpha() {
        if (worldAlphaInvalid) {
            DisplayObjectContainer parent = this.parent;
            worldAlpha = parent == null ? alpha : parent.getWorldAlpha() * alpha;
            worldAlphaInvalid = false;
        }
        return worldAlpha;
    }

    public boolean isWorldVisible() {
        if (worldVisibleInvalid) {
            DisplayObjectContainer parent = this.parent;
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            worldVisibleInvalid = false;
        }
        return worldVisible;
    }

    /**
     * The own clip rectangle mapped to stage coordinates (its bounding box) and cut by the parents'
     * clip. An empty rectangle means no clip.
     */
    public Rectangle getWorldClipRect() {
        if (worldClipRectInvalid) {
            DisplayObjectContainer parent = this.parent;
            Rectangle parentClip = parent == null ? null : parent.getWorldClipRect();
            Rectangle result = worldClipRect;
            Rectangle clip = clipRect;
            if (clip == null) {
                if (parentClip == null) result.setRect(0f, 0f, 0f, 0f);
                else result.set(parentClip);
            } else {
                float[] m = getWorldTransform();
                float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
                float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
                for (int i = 0; i < 4; i++) {
                    float lx = (i == 1 || i == 2) ? clip.getX() + clip.getWidth() : clip.getX();
                    float ly = (i >= 2) ? clip.getY() + clip.getHeight() : clip.getY();
                    float gx = m[0] * lx + m[1] * ly + m[2];
                    float gy = m[3] * lx + m[4] * ly + m[5];
                    minX = Math.min(minX, gx);
                    minY = Math.min(minY, gy);
                    maxX = Math.max(maxX, gx);
                    maxY = Math.max(maxY, gy);
                }
                if (parentClip != null && parentClip.getArea() > 0f) {
                    minX = Math.max(minX, parentClip.getX());
                    minY = Math.max(minY, parentClip.getY());
                    maxX = Math.min(maxX, parentClip.getX() + parentClip.getWidth());
                    maxY = Math.min(maxY, parentClip.getY() + parentClip.getHeight());
                }
                result.setRect(minX, minY, Math.max(0f, maxX - minX), Math.max(0f, maxY - minY));
                // A clip that the parent's clip cuts away whole passes nothing: as an empty
                // rectangle means no clip, it becomes a pixel left of the stage.
                if (result.getArea() == 0f && parentClip != null && parentClip.getArea() > 0f) result.setRect(-1f, 0f, 1f, 1f);
            }
            worldClipRectInvalid = false;
        }
        return worldClipRect;
    }

    // coordinates

    public Point2 localToGlobal(Point2 p) {
        return localToGlobal(p, new Point2(0f, 0f));
    }

    /**
     * Maps a local point to stage coordinates; out may be p itself.
     */
    public Point2 localToGlobal(Point2 p, Point2 out) {
        float[] m = getWorldTransform();
        float px = p.x;
        float py = p.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    public Point2 globalToLocal(Point2 p) {
        return globalToLocal(p, new Point2(0f, 0f));
    }

    /**
     * A length in this object's coordinates, measured in stage coordinates.
     */
    public float distanceLocalToGlobal(float distance) {
        Point2 a = localToGlobal(new Point2(0f, 0f));
        Point2 b = localToGlobal(new Point2(distance, 0f));
        return (float)Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * Maps a stage point to local coordinates by the inverse world transform; out may be p itself.
     */
    public Point2 globalToLocal(Point2 p, Point2 out) {
        float[] m = getWorldTransform();
        float a = m[0], b = m[1], tx = m[2], c = m[3], d = m[4], ty = m[5];
        float invDet = 1f / (a * d - b * c);
        float px = p.x - tx;
        float py = p.y - ty;
        out.x = (d * px - b * py) * invDet;
        out.y = (a * py - c * px) * invDet;
        return out;
    }

    @Override
    public String toString() {
        String simpleName = getClass().getSimpleName();
        return name == null ? simpleName : simpleName + "(" + name + ")";
    }
}
