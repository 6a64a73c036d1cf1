package rs.lib.mp.pixi;

/**
 * This adds nothing to TextureLoadTask and only serves as a grouping type.
 */
public abstract class BaseBitmapTextureLoadTask extends TextureLoadTask {


}
