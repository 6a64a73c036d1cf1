package app.village;

import motion.Motion;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class PalmTree {
    private DisplayObjectContainer container;
    private LeafSwing leaves;
    private Motion motion;

    public LeafSwing getLeaves() {
        return this.leaves;
    }

    public Motion getMotion() {
        return this.motion;
    }

    public void stop() {
        this.motion.dispose();
        this.leaves.stop();
    }

    public PalmTree(DisplayObjectContainer container) {
        this.container = container;
        this.motion = new Motion(this.container);
        this.motion.setName(this.container.name);
        // Each palm gets a random speed in 4 to 5 so the trees do not sway in step.
        this.motion.setSpeed((float)(Math.random() + 4.0D));
        this.motion.setDamping(0.9F);
        this.leaves = new LeafSwing(container);
    }
}
