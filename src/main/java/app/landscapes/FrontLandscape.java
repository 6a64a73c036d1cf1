/*
 * Builds the front landscape layer at distance 250 from a ground part and an agava sprite part,
 * each given its own parallax distance; attaching it runs no extra setup.
 */
package app.landscapes;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.GroundPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class FrontLandscape extends LandscapePart {
    @Override
    protected void doAttach() {
    }

    public FrontLandscape() {
        super("frontLand_mc");
        this.setDistance(250.0F);
        LandscapePart ground = new GroundPart("ground_mc", 10.0F, 250.0F);
        (ground).setParallaxDistance(250.0F);
        this.add(ground);
        LandscapePart agava = new SpritePart("agava_mc", 10.0F);
        (agava).setParallaxDistance(200.0F);
        this.add(agava);
    }
}
