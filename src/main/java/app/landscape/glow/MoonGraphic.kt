/*
 * Builds a layered moon from a texture atlas: a back disc, a full-moon body and a 16-frame shadow
 * animation drawn 1.1 times larger over the body, all pivoted at their centres. updatePhase maps a
 * phase value to one shadow frame, or hides the shadow near the top of the range. setTint colors
 * the back and shadow but not the body, whose color transform is set through getBody. In debug
 * builds the graphic is interactive, and while it is on stage a frame ticker steps the phase by
 * 0.05 per frame to cycle through the shadow frames.
 */
package app.landscape.glow

import app.core.BuildConfig
import app.util.StringUtils
import rs.lib.mp.gl.display.FrameTicker
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.event.Event2
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

class MoonGraphic : DisplayObjectContainer {
    /**
     * Used only by the debug ticker, and it wraps to 0 once it passes 1.02.
     */
    private var phase: Float = 0.0f
    private val ticker: FrameTicker = FrameTicker()
    private val backLayer: Bitmap2
    private val bodyLayer: Bitmap2
    private val shadowLayer: SubTextureAnimation
    private val frameHandler: FrameTicker.Listener

    constructor(atlas: TextureAtlas) {
        this.name = "Moon"
        if (BuildConfig.isDebug) {
            this.setInteractive(true)
        }
        val list = mutableListOf<TextureRegion>()
        for (i in 0..15) {
            // All sixteen regions are required; checkNotNull throws IllegalStateException if any
            // is missing from the atlas.
            val region = checkNotNull(atlas.findRegion("moon_phase_" + StringUtils.twoDigits(i)))
            list.add(region)
        }
        backLayer = Bitmap2(atlas.findRegion("moon_back"))
        backLayer.name = "back"
        backLayer.setPivotX(backLayer.width / 2.0f)
        backLayer.setPivotY(backLayer.height / 2.0f)
        this.addChild(backLayer)
        // The last phase region doubles as the unshadowed body texture.
        val fullRegion = list[15]
        bodyLayer = Bitmap2(fullRegion)
        bodyLayer.name = "body"
        bodyLayer.setPivotX(bodyLayer.width / 2.0f)
        bodyLayer.setPivotY(bodyLayer.height / 2.0f)
        bodyLayer.frame = 1
        this.addChild(bodyLayer)
        shadowLayer = SubTextureAnimation(list.toTypedArray())
        shadowLayer.name = "shadow"
        shadowLayer.setPivotX(shadowLayer.width / 2.0f)
        shadowLayer.setPivotY(shadowLayer.height / 2.0f)
        shadowLayer.setColor(0xffffff)
        shadowLayer.setScaleX(1.1f)
        shadowLayer.setScaleY(1.1f)

        this.addChild(shadowLayer)
        // Debug builds cycle through all phases frame by frame
        frameHandler = object : FrameTicker.Listener {
            override fun handle(e: Event2) {
                phase += 0.05f
                if (phase > 1.02) {
                    phase = 0.0f
                }
                updatePhase(phase)
            }
        }
    }

    fun getBody(): Bitmap2 {
        return this.bodyLayer
    }

    override fun doAdded() {
        super.doAdded()
        if (BuildConfig.isDebug) {
            // Attaching on add and detaching on removal keeps the ticker running only while the
            // graphic is on the display list.
            this.ticker.attach(this, frameHandler)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (BuildConfig.isDebug) {
            this.ticker.detach()
        }
    }

    fun setTint(color: Int) {
        this.backLayer.setColor(color)
        this.shadowLayer.setColor(color)
    }

    fun updatePhase(value: Float) {
        var show = true
        // Examples: value 0 gives 16, clamped to frame 15; 0.5 gives 8 - 1 = 7; 0.94 gives 1 - 1 =
        // 0, which is shown; 0.97 or 1.0 give -1, which clamps to 0 and hides the shadow because
        // value exceeds 0.95.
        var phase = ((1 - value) * 17).toInt() - 1
        if (phase == 16) {
            phase--
        }
        if (phase < 0) {
            phase = 0
            if (value > 0.95) {
                show = false
            }
        }
        this.shadowLayer.setVisible(show)
        if (show) {
            this.shadowLayer.gotoFrame(phase)
        }
    }

    /**
     * Rotates only the shadow, independently of the rotation set on the whole graphic.
     */
    fun setShadowRotation(rad: Float) {
        this.shadowLayer.setRotation(rad)
    }
}
