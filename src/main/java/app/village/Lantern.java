/*
 * Tints a lantern body for distance and shows its light only when the sky is dark, tinting the
 * light as well. It updates on attach and on context changes that touch all or light.
 */
package app.village;

import app.observable.LandscapeContextDelta;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class Lantern extends LandscapePart {
    public Lantern(String name) {
        super(name);
    }

    private final void update() {
        boolean night = context.skyLightModel.isDark();
        DisplayObjectContainer container = this.getContainer();
        DisplayObject body = container.getChildByNameOrNull("body_mc");
        DisplayObject light = container.getChildByNameOrNull("light_mc");
        // The body uses the ground tint at distance 200, and the light uses the light tint.
        this.setDistanceColorTransform(body, 200.0F, "ground");
        // setVisible is called on light_mc directly, so the sprite is expected to have that child.
        light.setVisible(night);
        if (night) {
            this.setDistanceColorTransform(light, 200.0F, "light");
        }

    }

    @Override
    protected void doAttach() {
        this.update();
    }

    @Override
    protected void doDetach() {
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light) {
            this.update();
        }

    }
}
