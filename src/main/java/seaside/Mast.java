package seaside;

import rs.lib.mp.pixi.DisplayObject;

/**
 * The sway state of one mast of MastsPart: its display object, its resting y, and the phase,
 * angular speed (radians per second) and amplitude (degrees) of its swing.
 */
public class Mast {
    public final DisplayObject displayObject;
    public float baseY;
    public float phase;
    public float angularSpeed;
    public float amplitude;

    public Mast(DisplayObject displayObject) {
        this.displayObject = displayObject;
    }
}
