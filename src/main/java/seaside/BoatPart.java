/*
 * Wraps a display object as an actor named boat whose horizontal velocity is 20 times the speed,
 * and flips it horizontally whenever that velocity is negative.
 */
package seaside;

import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;

public class BoatPart extends Actor {
    private float speed = 1.0F;

    public BoatPart(DisplayObject dob) {
        super(dob);
        this.setName("boat");
        this.updateFlip();
    }

    private void updateFlip() {
        float vx = 20.0F * this.speed;
        this.vx = vx;
        this.setFlipX(vx < 0f);
    }

    public void setSpeed(float value) {
        if (this.speed == value) {
            return;
        }
        this.speed = value;
        this.updateFlip();
    }
}
