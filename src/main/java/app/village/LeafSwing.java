/*
 * Swings every child sprite whose name starts with "leaf", each starting from a random phase. A
 * timer built with 25 drives ticks. Each tick advances every leaf's phase by an amount tied to the
 * wind speed and sets the sprite's rotation from the sine of that phase. setRunning starts or
 * stops the timer, and stop also unregisters the tick listener.
 */
package app.village;

import java.util.ArrayList;

import app.time.IdleTimer;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class LeafSwing {
    private DisplayObjectContainer container;
    private Leaf[] leaves;
    private float windSpeed = 0.0F;
    /**
     * Used until setWindSpeed first receives a value other than 0.
     */
    private float swingAmplitude = 1.0F;
    private IdleTimer ticker;

    private EventListener<Event2> tickListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 event) {
            for(int i = 0; i < LeafSwing.this.leaves.length; ++i) {
                LeafSwing.this.swingLeaf(LeafSwing.this.leaves[i]);
            }

        }
    };

    public LeafSwing(DisplayObjectContainer container) {
        this.container = container;
        this.ticker = new IdleTimer(25L);
        this.ticker.onTick.add(this.tickListener);
        int size = container.getChildren().size();
        ArrayList<Leaf> leavesList = new ArrayList<>();

        for(int i = 0; i < size; ++i) {
            DisplayObject child = container.getChildAt(i);
            // indexOf returning 0 is a prefix test: leaf1 matches, myleaf does not.
            if (child.getName().indexOf("leaf") == 0) {
                Leaf leaf = new Leaf(child);
                // A random whole number from 0 to 360, which swingLeaf later feeds to sin as
                // radians.
                leaf.rotation = (float)Math.round(Math.random() * (double)360);
                leavesList.add(leaf);
            }
        }

        this.leaves = leavesList.toArray(new Leaf[leavesList.size()]);
    }

    // Advances the leaf's phase with the wind and sets a sine swing in radians.
    private void swingLeaf(Leaf leaf) {
        // Wind speed 10 adds 10 × 0.2 × π / 180, about 0.0349 rad, per tick.
        float phase = leaf.rotation = (float)(leaf.rotation + this.windSpeed * 0.2F * Math.PI / 180.0D);
        // The amplitude is taken as degrees, doubled and converted to radians: amplitude 3.2 gives
        // a peak of about ±0.1117 rad.
        leaf.sprite.setRotation((float)(Math.sin(phase) * this.swingAmplitude * Math.PI / 180.0D * 2.0D));
    }

    public void stop() {
        this.setRunning(false);
        this.ticker.onTick.remove(this.tickListener);
    }

    public void setRunning(boolean flag) {
        if (flag) {
            this.ticker.start();
        } else {
            this.ticker.stop();
        }

    }

    public void setWindSpeed(float value) {
        // A repeated equal value skips the recomputation.
        if (this.windSpeed != value) {
            this.windSpeed = value;
            // 0.8 per unit of speed, replaced by 3.2 below speed 4: speed 10 gives 8, and speed 2
            // gives 3.2.
            this.swingAmplitude = 0.8F * Math.abs(value);
            if (Math.abs(value) < 4.0F) {
                this.swingAmplitude = 3.2F;
            }
        }

    }
}
