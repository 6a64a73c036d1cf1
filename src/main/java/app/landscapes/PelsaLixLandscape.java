package app.landscapes;

import app.pelsalix.PelsaLixSprite;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public class PelsaLixLandscape extends LandscapePart {
    @Override
    protected void doAttach() {
        // The host path comes from FrontLandscape's name and its ground child, so renaming either
        // breaks this lookup.
        PelsaLixModel pelsaLix = this.context.pelsaLix;
        float vectorScale = this.getVectorScale();
        DisplayObjectContainer host = (DisplayObjectContainer) DisplayUtil.INSTANCE.getChildByPath(this.getContainer(), "frontLand_mc/ground_mc");
        // Only egg number 2 is placed in this landscape.
        Egg egg = pelsaLix.getEgg(2);
        PelsaLixSprite pelsaLixSprite = new PelsaLixSprite(egg, this.getView());
        // The coordinates are in vector units, so the scale below applies vectorScale to keep the
        // egg sized with the landscape.
        pelsaLixSprite.attachTo(host, 503.7F, 891.35F);
        pelsaLixSprite.setScale(vectorScale * 0.65F);
        pelsaLixSprite.setRotation(0.0F);
        pelsaLixSprite.distance = 200.0F;
        // Index 0 draws the egg behind everything else already inside the ground container.
        host.addChildAt(pelsaLixSprite, 0);
    }

    @Override
    protected void doDetach() {
    }
}
