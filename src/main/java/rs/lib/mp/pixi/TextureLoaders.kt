/*
 * Creates a BitmapTextureLoadTask from either a path or a locator, passing the optional texture
 * through unchanged.
 */
package rs.lib.mp.pixi

import locator.Locator
import app.texture.BitmapTextureLoadTask

object TextureLoaders {
    fun loadFromPath(renderer: RenderStage, path: String, texture: BaseTexture? = null): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, path, texture)
    }

    fun loadFromLocator(renderer: RenderStage, locator: Locator, texture: BaseTexture? = null): TextureLoadTask {
        return BitmapTextureLoadTask(renderer, locator, texture)
    }
}
