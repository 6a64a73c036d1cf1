/*
 * Stacks two centre-pivoted bitmaps from an atlas: a back disc taken from the same "moon_back"
 * region the moon uses, with a crown drawn over it. Both layers are public, so SunBox can scale
 * the crown and set color transforms and alpha directly.
 */
package app.landscape.glow

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas

class SunGraphic : DisplayObjectContainer {
    val backLayer: Bitmap2
    val crownLayer: Bitmap2

    constructor(atlas: TextureAtlas) {
        this.name = "Sun"
        backLayer = Bitmap2(atlas.findRegion("moon_back"))
        backLayer.setPivotX(backLayer.width / 2f)
        backLayer.setPivotY(backLayer.height / 2f)
        backLayer.setScaleX(1.0f)
        backLayer.setScaleY(1.0f)
        this.addChild(backLayer)
        crownLayer = Bitmap2(atlas.findRegion("crown"))
        crownLayer.setPivotX(crownLayer.width / 2f)
        crownLayer.setPivotY(crownLayer.height / 2f)
        crownLayer.setScaleX(1.0f)
        crownLayer.setScaleX(1.0f)
        this.addChild(crownLayer)
    }
}
