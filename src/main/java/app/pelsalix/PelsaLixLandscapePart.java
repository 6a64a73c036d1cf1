/*
 * Places an egg sprite from the PelsaLix model among the right water stones while the part is
 * attached, and removes it on detach. doAttach finds the stones container by name and puts egg 4
 * at fixed coordinates scaled by the vector scale. doDetach expects the sprite created by
 * doAttach.
 */
package app.pelsalix;

import app.eggs.EggSprite;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixLandscapePart extends LandscapePart {
    private EggSprite eggSprite;

    public PelsaLixLandscapePart() {
        super();
    }

    @Override
    protected void doAttach() {
        PelsaLixModel model = this.getContext().getPelsaLixModel();
        float scale = this.getVectorScale();
        DisplayObjectContainer waterStones = (DisplayObjectContainer)this.getContainer().getChildByName("rightWaterStones_mc");
        Egg egg = model.getEgg(4);
        eggSprite = new EggSprite(egg, this.getView());
        eggSprite.placeIn(waterStones, 322.0F, 865.95F);
        // Slightly smaller than the vector scale; for example, scale 2 gives 1.9.
        eggSprite.setScale(scale * 0.95F);
        eggSprite.setDistance(200.0F);
        waterStones.addChild(eggSprite);
    }

    @Override
    protected void doDetach() {
        eggSprite.parent.removeChild(eggSprite);
    }
}
