/*
 * Builds one airplane from the planes sprite tree by symbol id, wraps it in an Actor and adds it
 * to the container of the PlanesPart two levels up the parent chain. doAttach hooks the ticker,
 * whose listener blinks the top light and advances the actor and any Script given to setScript.
 * doDetach unhooks the listener and cancels the script. updateLight recolors the plane and shows
 * its lights at night; it runs after the build, on flip and on light changes.
 */
package airport.runaway

import app.core.BuildConfig
import app.core.Logger
import app.observable.LandscapeContextDelta
import app.prompt.Log2
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class Plane(private val symbolId: String) : LandscapePart() {
    private var script: Script? = null
    private lateinit var body: Bitmap2
    private var top: DisplayObject? = null
    private var overlay: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Bitmap2? = null
    private lateinit var closeWingLight: Bitmap2
    lateinit var actor: Actor
    /**
     * Resolved on each read as the grandparent; the cast throws if that part is not a PlanesPart.
     */
    val planesPart: PlanesPart
        get() = requireParent().parent as PlanesPart
    val isBoing: Boolean
        get() = symbolId.matches(Regex("Boing1"))

    private val tickListener = EventListener<Event2> {
        val currentSecond = context.ticker.currentSecond
        // With timeScale 1 the light shows for 50 ms of each second: at 12,020 ms the remainder is
        // 20, so it shows, and at 12,340 ms it is 340, so it hides.
        if (!BuildConfig.isFrozen) {
            // Blinking top light, lit for a short part of every cycle
            checkNotNull((actor.content as DisplayObjectContainer).getChildByNameOrNull("topLight_mc")).isVisible =
                (System.currentTimeMillis().toDouble() / Log2.timeScale % 1000) < 50
        }
        // The actor and the script both take the tick time in whole milliseconds, so 0.0166 s
        // becomes 16.
        val deltaMs = (currentSecond * 1000).toLong()
        actor.tick(deltaMs)
        if (script != null) (script as Script).tick(deltaMs)
    }

    private val flipListener = EventListener<Event2> {
        updateLight()
    }

    // Mirrors labels so that they stay readable when the plane is flipped
    private fun updateLabelScale(container: DisplayObjectContainer) {
        for (child in container.children) {
            var scale = 1f
            if (child.name == "label") {
                // A plain label gets scale 1 when the actor is flipped and -1 when it is not.
                child.scaleX = if (actor.isFlipX) 1f else -1f
            }
            if (child.name == "tailLabel") {
                val tailLabel = child as DisplayObjectContainer
                // A tailLabel container scales its inner label by the same rule, or scales itself
                // when it has no inner label.
                val label = tailLabel.getChildByNameOrNull("label") ?: tailLabel
                if (!actor.isFlipX) {
                    scale = -1f
                }
                label.scaleX = scale
            }
            if (child is DisplayObjectContainer) {
                updateLabelScale(child)
            }
        }
    }

    fun updateLabels() {
        val skin = (actor.content as DisplayObjectContainer).getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            updateLabelScale(skin)
        }
    }

    override fun doAttach() {
        context.ticker.onTick.add(tickListener)
    }

    override fun doAttachDob() {
        val ppp = checkNotNull(parent).parent as PlanesPart
        // The sprite tree of PlanesPart must be loaded before this runs, otherwise it throws.
        val planeTree = ppp.spriteTree ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")

        val dob = planeTree.createDisplayObjectWithHolder(symbolId)
        if (dob == null) {
            Logger.severe("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        actor = Actor(dob)
        actor.data = this
        val dobc = dob as DisplayObjectContainer
        // Stored as the part's dob so that doDetachDob can later remove it from its parent.
        this.dob = dobc
        // body_mc and closeWingLight_mc are sprite tree images and must exist, because the cast
        // throws on null. The other children may be absent.
        body = planeTree.createChildByKey(dobc, "body_mc") as Bitmap2
        top = planeTree.createChildByKey(dobc, "top")
        topLight = planeTree.createChildByKey(dobc, "topLight_mc")
        tailSpot = planeTree.createChildByKey(dobc, "tailSpot_mc")
        cabinLight = planeTree.createChildByKey(dobc, "cabinLight_mc") as Bitmap2?
        closeWingLight = planeTree.createChildByKey(dobc, "closeWingLight_mc") as Bitmap2
        val topLightMc = checkNotNull(planeTree.createChildByKey(dobc, "topLight_mc"))
        topLightMc.isVisible = !topLightMc.isVisible
        actor.width = body.width
        val c: DisplayObjectContainer = ppp.container
        c.addChild(actor)
        // The wing and cabin lights start hidden, and updateLight below shows them only when the
        // sky is dark.
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false
        // Flipping changes the tint of the wing light, so the flip listener reruns updateLight.
        actor.onFlipX.add(flipListener)
        updateLight()
    }

    /**
     * Nulling the script after the cancel keeps doPlay and a later setScript from touching the
     * cancelled script.
     */
    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        if (script != null) {
            (script as Script).cancel()
            script = null
        }
    }

    override fun doDetachDob() {
        val dob = checkNotNull(this.dob)
        val parent = checkNotNull(dob.parent)
        parent.removeChild(dob)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        script?.isPlay = play
    }

    /**
     * The previous script is cancelled before the new one starts, and the new one takes the part's
     * current play state before start.
     */
    fun setScript(value: Script) {
        if (script != null) {
            (script as Script).cancel()
        }
        script = value
        (script as Script).isPlay = isPlay
        (script as Script).start()
    }

    fun setOverlay(value: DisplayObject?) {
        overlay = value
    }

    fun updateLight() {
        if (!isAttached) return
        val dob = actor.content as DisplayObjectContainer
        val night = context.skyLightModel.isDark()
        // The body, top, overlay and skin all get the same distance color transform for distance
        // 200.
        setDistanceColorTransform(body, 200f)
        if (top != null) {
            setDistanceColorTransform(top!!, 200f)
        }
        if (overlay != null) {
            setDistanceColorTransform(overlay!!, 200f)
        }
        val skinDob = dob.getChildByNameOrNull("skin")
        if (skinDob != null) {
            setDistanceColorTransform(skinDob, 200f)
        }
        // transform is filled with the light colors for distance 200, and the top light and the
        // wing light both use it.
        val transform = Stage.getCurrent().v2
        context.fillColorArray(transform, 200f, "light")
        if (topLight != null) {
            topLight!!.isVisible = night
            if (night) {
                topLight!!.setColorTransform(transform)
            }
        }
        // At night the tail spot shows, but its light_mc and mask_mc children stay hidden; both
        // must exist, or checkNotNull throws.
        tailSpot?.let { tailSpot ->
            tailSpot.isVisible = night
            val dob = tailSpot as DisplayObjectContainer
            val i = checkNotNull(dob.getChildByNameOrNull("light_mc"))
            val m = checkNotNull(dob.getChildByNameOrNull("mask_mc"))
            i.isVisible = false
            m.isVisible = false
        }
        if (cabinLight != null) {
            cabinLight!!.isVisible = night
            if (night) {
                setDistanceColorTransform(cabinLight!!, 200f, "light")
            }
        }
        closeWingLight.isVisible = night
        // The wing light color depends on the flip direction. Tinting a copy leaves transform
        // unchanged, and the tinted copy is then combined with the light transform.
        val color = if (actor.isFlipX) 0xff0000 else 0x00ff00
        val t = transform.copyOf()
        ColorTransforms.setTint(t, color)
        ColorTransforms.concat(t, transform)
        closeWingLight.setColorTransform(t)
    }
}
