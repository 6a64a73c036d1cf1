/*
 * On attach, places eggs 13 and 14 of the context's model as egg sprites at fixed container
 * positions, each at distance 169 with pseudo-Z set to the projector factor times 169; detaching
 * does nothing.
 */
package app.pelsaLix;

import app.eggs.EggSprite;

import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import rs.lib.mp.pixi.DisplayObjectContainer;

public final class PelsaLixLayer extends LandscapePart {

    public PelsaLixLayer() {
        super();
    }

    @Override
    protected void doAttach() {
        PelsaLixModel model = getContext().getPelsaLixModel();
        float vectorScale = getVectorScale();
        DisplayObjectContainer container = getContainer();

        Egg egg = model.getEgg(13);
        EggSprite footView = new EggSprite(egg, getView());
        footView.placeIn(container, 843.9f, 1133.7f);
        // Scales with the vector scale, so a vector scale of 2 gives 1.3 here and 1.1 for the
        // second egg.
        footView.setScale(0.65f * vectorScale);
        footView.setDistance(169.0f);
        footView.setPseudoZ(getView().getProjector().factor * 169.0f);

        container.addChild(footView);
        
        Egg egg2 = model.getEgg(14);
        EggSprite footView2 = new EggSprite(egg2, getView());
        footView2.placeIn(container, 550.4f, 1094.55f);
        footView2.setScale(vectorScale * 0.55f);
        footView2.setDistance(169.0f);
        footView2.setPseudoZ(169.0f * getView().getProjector().factor);
        container.addChild(footView2);
    }

    @Override
    protected void doDetach() {
    }
}
