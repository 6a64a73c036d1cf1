/*
 * Builds a back landscape layer at distance 300 that holds a ground part and a trees sprite part,
 * added in that order.
 */
package app.landscapes;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class BackLandscape extends LandscapePart {
    public BackLandscape() {
        super("backLand_mc");
        this.setDistance(300.0F);
        LandscapePart ground = new GroundPart("ground_mc", 150.0F, 300.0F);
        this.add(ground);
        LandscapePart part = new SpritePart("trees_mc", 300.0F);
        this.add(part);
    }
}
