/*
 * Landscape part that, when attached, places one egg sprite from the landscape's egg model into
 * the container child named secondLine. It takes egg number 6 from the model, positions it at
 * fixed coordinates, scales it by the vector scale times 0.65, sets its distance to 310 and
 * inserts it as the container's first child. Detaching does nothing.
 */
package app.building;

import app.eggs.EggSprite;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixDecorator extends LandscapePart {

    public PelsaLixDecorator() {
        super();
    }

    @Override
    protected void doAttach() {
        PelsaLixModel pelsaLixModel = getContext().getPelsaLixModel();
        float vectorScale = getVectorScale();
        DisplayObjectContainer displayObjectContainer = (DisplayObjectContainer) getContainer().getChildByName("secondLine");
        Egg egg = pelsaLixModel.getEgg(6);
        EggSprite eggSprite = new EggSprite(egg, getView());
        eggSprite.placeIn(displayObjectContainer, 679.85f, 850.6f);
        eggSprite.setScale(vectorScale * 0.65f);
        eggSprite.setDistance(310);
        displayObjectContainer.addChildAt(eggSprite, 0);
    }

    @Override
    protected void doDetach() {
    }
}
