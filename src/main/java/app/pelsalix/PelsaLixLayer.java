package app.pelsaLix;

import eggs.EggActor;

import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * Places two egg actors at fixed positions in the landscape.
 */
public final class PelsaLixLayer extends LandscapePart {

    public PelsaLixLayer() {
        // Passes 3 and nulls to the parent constructor as given.
        super(null, null, 3, null);
    }

    @Override
    protected void doAttach() {
        PelsaLixModel model = getContext().getPelsaLixModel();
        float vectorScale = getVectorScale();
        DisplayObjectContainer container = getContainer();

        Egg egg = model.getEgg(13);
        EggActor footView = new EggActor(egg, getView());
        footView.place(container, 843.9f, 1133.7f);
        // The scale is multiplied by the vector scale so the eggs follow landscape resolution.
        footView.setScale(0.65f * vectorScale);
        footView.distance = 169.0f;
        // Pseudo-Z is the distance times the view's depth scale, e.g. 169 times 0.5 gives 84.5.
        footView.setPseudoZ(getView().getDepthInfo().depthScale * 169.0f);

        container.addChild(footView);
        
        Egg egg2 = model.getEgg(14);
        EggActor footView2 = new EggActor(egg2, getView());
        footView2.place(container, 550.4f, 1094.55f);
        footView2.setScale(vectorScale * 0.55f);
        footView2.distance = 169.0f;
        footView2.setPseudoZ(169.0f * getView().getDepthInfo().depthScale);
        container.addChild(footView2);
    }

    @Override
    protected void doDetach() {
    }
}
