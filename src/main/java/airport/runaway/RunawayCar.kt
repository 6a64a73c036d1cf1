/*
 * Represents one car in the landscape: an actor with a beacon light, moved by a scroll script.
 * doAttachDob builds the actor, puts it in the parent's container, adds the beacon light as a
 * child and subscribes to the ticker, which then advances the actor, script and light on every
 * tick. The parent calls startScript after adding the car. When the script finishes without being
 * cancelled, the car asks its CarsPart parent to dispose it. Light context changes recompute the
 * tint of the car and the beacon.
 */
package airport.runaway

import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ScrollAction
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.script.Script
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

class RunawayCar : LandscapePart() {
    private var script: Script? = null
    /**
     * This stays unset when the "RunawayCar" dob cannot be built, and startScript reads it.
     */
    lateinit var actor: Actor private set
    private lateinit var beaconLight: BeaconLight
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val dt = context.ticker.delta
            actor.tick(dt)
            script?.tick(dt)
            beaconLight.tick(dt)
        }
    }

    private fun updateLight() {
        val con = actor.content
        setDistanceColorTransform(con, 200f)
        val ctv = beaconLight.ctv
        ColorTransforms.setColor(ctv, 0xffb834, 1f)
        // The stage's shared v2 array is filled with the context's light colour at distance 100,
        // then concatenated into the beacon's transform.
        val v = Stage.getCurrent().v2
        context.fillColorArray(v, 100f, "light")
        ColorTransforms.concat(ctv, v)
        beaconLight.ctvUpdated()
    }

    fun startScript() {
        // Cancelling the old script makes its finish callback return early at the isCancelled
        // check.
        script?.cancel()
        val script = ScrollAction(actor)
        script.startX = 0f
        script.length = view.width.toFloat()
        this.script = script
        script.isPlay = isPlay
        script.onFinishCallback = scriptFinishListener
        script.start()
    }

    private val scriptFinishListener: Script.OnFinishCallback = object : Script.OnFinishCallback {
        override fun onEvent(s: Script) {
            if (script?.isCancelled == true) return
            // The car assumes its parent is a CarsPart.
            val carsPart = parent as CarsPart
            carsPart.disposeCar(this@RunawayCar)
        }
    }

    override fun doAttachDob() {
        val dob = buildDobForKeyOrNull("RunawayCar")
        // With no dob, this returns before the actor, light or tick listener is set up.
        if (dob == null) return
        val actor = Actor(dob)
        this.actor = actor
        this.dob = actor
        createdDob = actor
        val parent = checkNotNull(parent)
        parent.container.addChild(actor)
        val lamp = buildDobForKey("BeaconLight_Lamp") as Bitmap2
        val ray = buildDobForKey("BeaconLight_Ray") as Bitmap2
        ray.setSourceMode(2)
        val beaconLight = BeaconLight(lamp, ray)
        actor.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"
        beaconLight.setVectorScale(vectorScale)
        beaconLight.setRayLength(106.66667f)
        beaconLight.setAngleDelta(20f)
        this.beaconLight = beaconLight
        beaconLight.setY(vectorScale * -14f)
        beaconLight.setScaleX(0.93333334f)
        beaconLight.setScaleY(0.93333334f)
        updateLight()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        script?.cancel()
        // The guard covers attachments where doAttachDob returned early and never made the beacon
        // light.
        if (::beaconLight.isInitialized) beaconLight.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    override fun doPlay(play: Boolean) {
        // Pausing the part pauses the scroll script too, so the car stops moving.
        script?.isPlay = play
    }
}
