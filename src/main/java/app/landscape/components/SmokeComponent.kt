/*
 * Animates a smoke plume whose play state follows both the landscape's play flag and a FireMonitor
 * schedule read at the landscape's moment. doStart creates the monitor and the StrongWindSmoke
 * sprite; attach and detach add or remove the sprite and the monitor listener. Weather or full
 * context changes rebuild the smoke for the current wind, while light-only changes just recolour
 * it. The immediate flag decides whether a play change uses startSmoke and fadeOut transitions or
 * an instant repopulate or clear.
 */
package app.landscape.components

import app.observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import smoke.StrongWindSmoke
import time.FireMonitor
import time.FireMonitorEntry
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart

class SmokeComponent : LandscapePart("smoke_mc") {
    override fun doDispose() {
        // Both lateinit fields are assigned only in doStart, so disposing an unstarted part must
        // skip them.
        if (!isStarted) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    private lateinit var smoke: StrongWindSmoke
    private var immediate = false

    init {
        parallaxDistance = 7000f
    }

    override fun doAttach() {
        // Requires smoke to already exist from doStart; update then syncs wind, play state and
        // colours at once.
        container.addChild(smoke)
        fireMonitor.onChange.add(onFireChange)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.onChange.remove(onFireChange)
    }

    private fun update() {
        // A NaN wind speed is treated as calm (0) so the comparison below can still detect a
        // change.
        val windSpeed = context.getWindSpeed().let { if (it.isNaN()) 0f else it }
        if (smoke.windSpeed != windSpeed) {
            smoke.setWindSpeed(windSpeed)
            // Puffs are regenerated only while playing; a stopped plume just keeps the new wind
            // speed.
            if (smoke.play) {
                smoke.returnPuffsToPool()
                smoke.populate()
            }
        }
        updatePlayState()
        updateLight()
    }

    private fun updateLight() {
        val t = smoke.requestColorTransform()
        // Colours use the companion's 7000 distance, which matches the parallax depth set in init.
        context.fillDefaultColors(t, SmokeComponent.parallaxDistance)
        smoke.applyColorTransform()
    }

    override fun doStart() {
        fireMonitor = FireMonitor()
        // Entries alternate between "ok" and an empty value; updatePlayState plays the smoke only
        // while the current value is "ok".
        val forecast = ArrayList<FireMonitorEntry>()
        forecast.add(FireMonitorEntry(0.5f, "ok"))
        forecast.add(FireMonitorEntry(3f, ""))
        forecast.add(FireMonitorEntry(6f, "ok"))
        forecast.add(FireMonitorEntry(7f, ""))
        forecast.add(FireMonitorEntry(8f, "ok"))
        forecast.add(FireMonitorEntry(9f, ""))
        forecast.add(FireMonitorEntry(14f, "ok"))
        forecast.add(FireMonitorEntry(15.083333f, ""))
        forecast.add(FireMonitorEntry(19f, "ok"))
        forecast.add(FireMonitorEntry(20f, ""))
        fireMonitor.setEntries(forecast)
        fireMonitor.setMoment(context.moment)

        val s = CoreStage.getInstance()
        val tree = s.coreTexturesRepo.landscapeShareTask.spriteTree
        val vs = vectorScale
        // Throws if the shared sprite tree is not loaded yet.
        val puffTextures = tree!!.getTextures("Puff2")
        val puff = StrongWindSmoke(puffTextures)
        // Position and scale are multiplied by vectorScale so the plume stays placed the same at
        // any landscape scale.
        puff.setX(vectorScale * 1095f)
        puff.setY(vectorScale * 35f)
        puff.setScaleX(vs * 0.75f)
        puff.setScaleY(vs * 0.75f)
        puff.setTemperature(0f)
        smoke = puff
    }

    private lateinit var fireMonitor: FireMonitor

    private val onFireChange = object : EventListener<FireMonitorEntry> {
        override fun onEvent(value: FireMonitorEntry) {
            // A schedule change while the landscape plays should animate, so immediate takes
            // isPlay; when paused the change applies instantly.
            immediate = isPlay
            updatePlayState()
        }
    }

    private fun updatePlayState() {
        val play = isPlay && fireMonitor.getCurrentValue() == "ok"
        if (smoke.play == play) return
        // In the immediate path the smoke's own startSmoke or fadeOut handles the transition and
        // setPlay is not called here.
        if (immediate) {
            if (play) {
                smoke.startSmoke()
            } else {
                smoke.fadeOut()
            }
            return
        }
        if (play) {
            smoke.populate()
        } else {
            smoke.returnPuffsToPool()
        }
        smoke.setPlay(play)
    }

    override fun doPlay(play: Boolean) {
        updatePlayState()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            // Context changes reset immediate so the rebuild happens without fade.
            immediate = false
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    companion object {
        private var parallaxDistance = 7000f
    }
}
