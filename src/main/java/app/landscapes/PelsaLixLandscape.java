/*
 * On attach, places an egg sprite for the model's egg 2 inside the front ground container; on
 * detach, removes it again.
 */
package app.landscapes;

import app.eggs.EggSprite;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public class PelsaLixLandscape extends LandscapePart {
    private EggSprite pelsaLixSprite;

    @Override
    protected void doAttach() {
        PelsaLixModel pelsaLix = this.getContext().getPelsaLixModel();
        float vectorScale = this.getVectorScale();
        // Relies on the front landscape part and its ground child already being present in this
        // part's container.
        DisplayObjectContainer host = (DisplayObjectContainer) DisplayUtil.INSTANCE.getChildByPath(this.getContainer(), "frontLand_mc/ground_mc");
        Egg egg = pelsaLix.getEgg(2);
        pelsaLixSprite = new EggSprite(egg, this.getView());
        pelsaLixSprite.placeIn(host, 503.7F, 891.35F);
        pelsaLixSprite.setScale(vectorScale * 0.65F);
        pelsaLixSprite.setRotation(0.0F);
        pelsaLixSprite.setDistance(200.0F);
        // Index 0 puts the egg beneath the ground's other children.
        host.addChildAt(pelsaLixSprite, 0);
    }

    @Override
    protected void doDetach() {
        pelsaLixSprite.parent.removeChild(pelsaLixSprite);
    }
}
