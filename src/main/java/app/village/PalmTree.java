/*
 * Combines a Stick motion for the whole palm with a LeafSwing for its leaf sprites. The Stick gets
 * a random speed between 4 and 5 and damping 0.9. stop disposes the motion and stops the leaves.
 */
package app.village;

import physics.Stick;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class PalmTree {
    private DisplayObjectContainer container;
    private LeafSwing leaves;
    private Stick motion;

    public LeafSwing getLeaves() {
        return this.leaves;
    }

    public Stick getMotion() {
        return this.motion;
    }

    public void stop() {
        this.motion.dispose();
        this.leaves.stop();
    }

    public PalmTree(DisplayObjectContainer container) {
        this.container = container;
        this.motion = new Stick(this.container);
        this.motion.setSpeed((float)(Math.random() + 4.0D));
        this.motion.setDamping(0.9F);
        this.leaves = new LeafSwing(container);
    }
}
