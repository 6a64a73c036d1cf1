/*
 * Drives a wind sock animation from a WindGenerator. setWindSpeed retunes the generator, and each
 * generator change, relayed through onWindGeneratorChange, recomputes the sock's rotation and its
 * animation frame rate. setPlay starts or stops the generator and the MovieClipPlayer together,
 * and dispose detaches the listener before it releases the generator and the player.
 */
package yo.lib.gl.effects.windSock

import app.core.BuildConfig
import app.core.Logger
import app.util.FadeMath
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SubTextureAnimation
import wind.WindGenerator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

class WindSock(container: DisplayObjectContainer, private val sockMc: SubTextureAnimation) {

    private val onWindGeneratorChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            reflectWind()
        }
    }

    private val windGenerator = WindGenerator()
    private var windSpeed = 0f
    private var isActive = false
    private val player: MovieClipPlayer

    init {
        windGenerator.onChange.add(onWindGeneratorChange)

        // An existing child named sock_mc is swapped for sockMc at the same index, so the sock
        // keeps its place in the draw order.
        val child = container.getChildByNameOrNull("sock_mc")
        if (child != null) {
            val index = container.children.indexOf(child)
            container.removeChild(child)
            container.addChildAt(sockMc, index)
            sockMc.name = "sock_mc"
        }
        sockMc.stop()
        player = MovieClipPlayer(sockMc).apply {
            setLoop(true)
            setFrameRate((20f / BuildConfig.density).toInt())
        }
        // The generator is configured before the first reflectWind reads it. With windSpeed 0, the
        // base is 0.5 and the interval is 0.1875 to 0.3125.
        updateWindGenerator()
        reflectWind()
        validateSockPlay()
    }

    private fun reflectWind() {
        val value = windGenerator.getValue()
        // The bend grows with the square of the value and is capped at 90 degrees. A value of 5
        // gives 42.5, so the rotation is 47.5 degrees, while a value of -5 gives 132.5 degrees.
        var f = min(90f, value * value * 1.7f)
        if (value < 0) {
            f = -f
        }
        sockMc.rotation = ((90 - f) * PI / 180).toFloat()
        val frameRate = FadeMath.map(abs(windSpeed), 2f, 60f / 5f, 0f, 100f).toInt()
        // A mapped rate of 0 leaves the previous frame rate in place.
        if (frameRate != 0) {
            player.setFrameRate((frameRate / BuildConfig.density).toInt())
        }

        validateSockPlay()
    }

    private fun updateWindGenerator() {
        val speed = abs(windSpeed)
        windGenerator.setSpeed(windSpeed)
        windGenerator.setAmplitude(speed / 5f)
        // Speed 5 gives base 1 and a new gust target every 0.25 to 1 seconds.
        val base = abs((5 + speed) / 10)
        // With base 1, the interval is 0.375 to 0.625, which is the base plus or minus a quarter,
        // halved.
        windGenerator.setInterval(WindGenerator.Interval((base - base / 4) / 2, (base + base / 4) / 2))
    }

    private fun validateSockPlay() {
        player.setPaused(!isActive)
    }

    fun dispose() {
        windGenerator.onChange.remove(onWindGeneratorChange)
        windGenerator.dispose()
        player.dispose()
    }

    fun setPlay(value: Boolean) {
        isActive = value
        windGenerator.setPlay(value)
        validateSockPlay()
    }

    fun setWindSpeed(value: Float) {
        if (value.isNaN()) {
            Logger.severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        // An unchanged speed skips retuning the generator.
        if (windSpeed == value) return
        windSpeed = value

        updateWindGenerator()
        reflectWind()
    }
}
