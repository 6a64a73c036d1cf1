/*
 * Groups four lantern parts bound to the sprites lantern1_mc to lantern4_mc.
 */
package app.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class LanternGroup extends LandscapePart {
    public LanternGroup() {
        for(int i = 0; i < 4; ++i) {
            String name = "lantern" + (i + 1) + "_mc";
            this.add(new Lantern(name));
        }

    }
}
