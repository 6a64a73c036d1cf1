/*
 * Turns accelerometer readings from a SensorReader into shake events and a smoothed tilt vector.
 * setActive starts or stops the reader and subscribes sensorListener. Every reading goes through
 * shake detection. Only while isEnabled is it also mapped by display orientation, low-pass
 * filtered, converted to angles, and remapped before setTargetTilt publishes it. Enabling switches
 * the reader to the game rate, and disabling switches it back to the UI rate and pulls the tilt to
 * zero.
 */
package app.tilt

import android.hardware.SensorManager
import app.core.TimeUtils
import app.display.DisplayRotation
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import kotlin.math.abs
import kotlin.math.asin

class TiltController {
    /**
     * Counts strong jolts in a burst; it is reset after 500 ms without one, or when a shake fires.
     */
    private var shakeCount = 0
    private var lastSampleTime = 0L
    private var lastShakeTime = 0L
    private var lastTriggerTime = 0L

    var isEnabled = false
        set(value) {
            if (field == value) {
                return
            }

            field = value

            // setTargetTilt still applies its dead band, so a tilt already near zero is left as
            // is.
            if (!value) {
                setTargetTilt(0.0F, 0.0F)
            }
            sensorSource.setSampleRate(if (field) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_UI)
        }

    private var isActive = false
    val shakeEvent = Signal<Any>()
    val tiltChangedEvent = Signal<Any>()
    private val sensorSource = SensorReader()
    private val lastAccel = FloatArray(3)
    val tiltVector = Point2()
    /**
     * NaN means there is no previous filtered value, so the first reading after activation passes
     * through unsmoothed.
     */
    private var tiltX = Float.Companion.NaN
    private var tiltY = Float.Companion.NaN

    private fun setTargetTilt(x: Float, y: Float) {
        val backgroundThread = TimeUtils.getBackgroundThread()
        backgroundThread.checkThread()
        // Both axes must stay within their dead band (0.01 on x, 0.05 on y) for the update and
        // dispatch to be skipped.
        if (abs(tiltVector.x - x) < 0.01f && abs(tiltVector.y - y) < 0.05f) {
            return
        }
        tiltVector.x = x
        tiltVector.y = y
        tiltChangedEvent.dispatch(null)
    }

    private fun processSensor(sensorValues: FloatArray) {
        val now = TimeUtils.currentTimeMillis()
        if (now - lastSampleTime > 500) {
            shakeCount = 0
        }
        val dTime = now - lastShakeTime
        val min_shake_interval = 100L
        // Readings that arrive within 100 ms of the last evaluated one are not tested for shakes.
        if (dTime > min_shake_interval) {
            val saccel = sensorValues[1] + sensorValues[2]
            val LAST_SHAKE_INDEX = 1
            val saccelTemp = abs(saccel - lastAccel[LAST_SHAKE_INDEX] - lastAccel[LAST_SHAKE_INDEX + 1])
            // Change in y+z per elapsed time scaled by 10000; e.g. a change of 5 over 120 ms gives
            // about 416.7, which is above 350 and counts as a jolt.
            val force = saccelTemp / dTime * 10000
            val sensitivity = 350.0F
            if (force > sensitivity) {
                val min_shake_count = 2
                // Two jolts are needed, and shake events are spaced at least 1000 ms apart.
                if (++shakeCount >= min_shake_count) {
                    if (now - lastTriggerTime > 1000L) {
                        lastTriggerTime = now
                        shakeCount = 0
                        shakeEvent.dispatch(null)
                    }
                }
                lastSampleTime = now
            }
            lastShakeTime = now
        }
        // Updated on every reading, so the next delta compares against the immediately previous
        // reading, even when that reading skipped the shake test.
        lastAccel[0] = sensorValues[0]
        lastAccel[1] = sensorValues[1]
        lastAccel[2] = sensorValues[2]
    }

    /**
     * checkNotNull throws if the reader ever dispatches null.
     */
    private val sensorListener: (FloatArray?) -> Unit = { value ->
        val sensorValues = checkNotNull(value)
        processSensor(sensorValues)

        if (isEnabled) {
            var x: Float
            var y: Float
            // Orientation codes 1 and 3 take x from values[1] with opposite signs; any other code
            // uses values[0].
            when (DisplayRotation.instance.getOrientation()) {
                1 -> {
                    x = -sensorValues[1]
                    y = sensorValues[2]
                }

                3 -> {
                    x = sensorValues[1]
                    y = sensorValues[2]
                }

                else -> {
                    x = sensorValues[0]
                    y = sensorValues[2]
                }
            }

            val g = 9.8f
            x /= g
            y /= g
            // low-pass filter against the previous values
            if (!tiltX.isNaN()) {
                // Each step moves 5% toward the new reading; e.g. previous 0 and new 1 give 0.05.
                x = x * 0.05f + tiltX * 0.95f
                y = y * 0.05f + tiltY * 0.95f
            }
            tiltX = x
            tiltY = y

            var alpha = asin(-x)
            // asin yields NaN when the value is beyond ±1, so alpha is pinned to π/2 with the sign
            // of -x.
            if (alpha.isNaN()) {
                alpha = if (x < 0) {
                    Math.PI.toFloat() / 2
                } else {
                    -Math.PI.toFloat() / 2
                }
            }
            var beta = asin(y)
            if (beta.isNaN()) {
                beta = Math.PI.toFloat() / 2
            }
            val alphaMaxDeg = 50.0F
            val alphaMaxRad = 0.87266463F
            // Inside ±π/4 alpha is doubled (50/25); outside it goes to ±π/2 and is clamped to
            // ±alphaMaxRad.
            if (abs(alpha) < Math.PI / 4) {
                alpha *= alphaMaxDeg / 25
            } else if (alpha > 0) {
                alpha = Math.PI.toFloat() / 2
            } else {
                alpha = -Math.PI.toFloat() / 2
            }
            if (alpha > alphaMaxRad) {
                alpha = alphaMaxRad
            }
            if (alpha < -alphaMaxRad) {
                alpha = -alphaMaxRad
            }
            // Scales the clamped alpha to ±π/2; e.g. 0.3 doubles to 0.6, which becomes about 1.08.
            alpha = (alpha / alphaMaxRad * Math.PI / 2).toFloat()

            val betaMinRad = 0.34906584F
            val betaRangeRad = 1.0471976F
            if (beta < betaMinRad) {
                beta = betaMinRad
            }
            // A beta at betaMinRad maps to -π/4 and betaMinRad+betaRangeRad maps to +π/4; with no
            // upper clamp, π/2 gives about 1.05.
            beta = (((beta - betaMinRad) / betaRangeRad - 0.5) * Math.PI / 2).toFloat()

            setTargetTilt(alpha, beta)
        }
    }

    fun setActive(value: Boolean) {
        if (isActive == value) {
            return
        }

        isActive = value;

        sensorSource.setActive(isActive)

        // The filter state is reset on each activation, so smoothing does not carry over from an
        // earlier session.
        if (isActive) {
            tiltX = Float.NaN
            tiltY = Float.NaN
            sensorSource.valuesEvent.addFunction(sensorListener)
        } else {
            sensorSource.valuesEvent.removeFunction(sensorListener)
        }
    }
}
