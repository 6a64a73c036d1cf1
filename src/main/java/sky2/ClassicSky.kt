/*
 * Builds the classic sky as a stack of layers over the sky model it owns through its base class,
 * and keeps its position, size, scale and visibility in step with that model. The constructor adds
 * the layers once. Afterwards the base class forwards model changes to onDeltaEvent, but only
 * while the content is visible. A stage-time listener on the sky bands turns an unconsumed release
 * into a tap on the stars overlay. Textures come from the two load tasks passed in.
 */
package sky2

import app.landscape.glow.MoonBox
import app.landscape.glow.SunBox
import glow.GlowLayer
import sky.lightning.LighteningBox
import model.ViewUpdateEvent
import planes.PlaneLayer
import planes.PlanesBox
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.stars.StarsLayer
import sunlayer.OvercastLayer
import sunlayer.SunLayer
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView

class ClassicSky(
    private val landscapeView: LandscapeView,
    private val atlasLoadTask: TextureAtlasLoadTask,
    private val overcastTextureLoadTask: TextureLoadTask
) : SkyDisplayBase(landscapeView.context) {
    private val skyBands: SkyBands
    private val stars: StarsLayer
    private val moonBox: MoonBox
    private val sunBox: SunBox
    val planes: PlaneLayer
    val sunLayer: SunLayer
    private val overcast: OvercastLayer
    val effects: LighteningBox
    private val glow: GlowLayer

    /**
     * Children are added in this order, which is their drawing order, from the gradient bands at
     * the back to the glow at the front. The atlas and overcastTexture getters are read here, so
     * both load tasks must already hold their results when the sky is constructed.
     */
    init {
        this.name = "ClassicSky"

        skyBands = SkyBands(skyModel)
        addChild(skyBands)

        stars = StarsLayer(this)
        addChild(stars)

        moonBox = MoonBox(this)
        addChild(moonBox)
        moonBox.isVisible = true

        sunBox = SunBox(this)
        addChild(sunBox)
        sunBox.isVisible = true

        // Planes go into their own box rather than directly onto the sky.
        val planesBox = PlanesBox(this)
        addChild(planesBox)

        planes = PlaneLayer(this)
        planesBox.addChild(planes)

        sunLayer = SunLayer(this, atlas)
        addChild(sunLayer)
        sunLayer.isVisible = this.skyModel.isSunVisible

        overcast = OvercastLayer(this, overcastTexture)
        addChild(overcast)

        effects = LighteningBox(this)
        addChild(effects)

        glow = GlowLayer(this)
        addChild(glow)

        setScale(skyModel.scale)
        isVisible = landscapeView.isSkyVisible
    }

    override fun onDeltaEvent(event: DeltaEvent) {
        val e = event.delta as ViewUpdateEvent
        // An update flagged all runs every branch below, so a full refresh repositions, resizes
        // and rescales the sky and resets the sun layer's visibility.
        if (e.positionChanged || e.all) {
            x = skyModel.x
            y = skyModel.y
        }
        if (e.sizeChanged || e.all) {
            // a width of -1 means the sky has no size yet
            if (skyModel.width != -1f) {
                setSize(skyModel.width + 1, skyModel.height + 1)
            }
            setScale(skyModel.scale)
        }
        if (e.all) {
            this.sunLayer.isVisible = skyModel.isSunVisible
        }

        // Visibility follows the landscape view on every update, whatever its flags.
        isVisible = landscapeView.isSkyVisible
    }

    /**
     * Only becoming visible is handled. Here the size is taken from the model as it is, without
     * the one unit that onDeltaEvent adds to each side.
     */
    override fun doContentVisible(b: Boolean) {
        if (!b) return
        if (skyModel.width != -1f) {
            setSize(skyModel.width, skyModel.height)
            setScale(skyModel.scale)
        }
    }

    /**
     * Gives every ValidatedBox child the sky's full bounds, starting at the origin.
     */
    override fun doLayout() {
        resizeChildren()
    }

    /**
     * The motion listener lives only while the sky is on stage: it is added here and removed in
     * doStageRemoved.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        skyBands.onMotion.add(this::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        skyBands.onMotion.remove(this::onSkySheetMotion)
    }

    private fun onSkySheetMotion(e: RsMotionEvent?) {
        e as RsMotionEvent
        // The event is marked to bubble so it carries on past the bands. A release that no other
        // handler consumed counts as a tap on the star overlay.
        e.bubbles = true
        if (e.isUp() && !e.isConsumed()) {
            stars.getOverlay().handleTap()
        }
    }

    val atlas: TextureAtlas
        get() = atlasLoadTask.atlas

    val overcastTexture: BaseTexture
        get() = overcastTextureLoadTask.requireBaseTexture()

    /**
     * A reflection whose offset is the sky model's current height, read on each access.
     */
    class ClassicSkyPart(private val sky: ClassicSky) : LandscapeReflection.Reflection(sky) {

        private val point = Point2()

        override val offset: Float
            get() = sky.skyModel.height
    }
}
