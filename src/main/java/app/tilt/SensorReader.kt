/*
 * Reads the default accelerometer and republishes each reading, storing it in values and
 * dispatching it through valuesEvent. setActive and setSampleRate only store state. Both then call
 * updateRegistration, which fetches the SensorManager and sensor lazily on first use. It then
 * reconciles the actual registration with the wanted state by unregistering first and registering
 * again when listening.
 */
package app.tilt

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.core.AppHolder
import rs.lib.mp.event.Signal

class SensorReader {
    /**
     * Holds the array from the latest event; it is null until the first reading arrives.
     */
    var values: FloatArray? = null
    private var listening = false
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Tracks whether the listener is actually registered, as distinct from listening, which
     * records what callers asked for.
     */
    private var registered = false
    val valuesEvent = Signal<FloatArray?>()
    /**
     * Rate used on the next registration; it starts at the UI delay until setSampleRate changes
     * it.
     */
    private var sampleRate = SensorManager.SENSOR_DELAY_UI
    private val listener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            this@SensorReader.values = event.values
            valuesEvent.dispatch(values)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * Brings registration in line with the listening flag; while listening, a changed rate is
     * applied by an unregister then register.
     */
    private fun updateRegistration() {
        var sensorManager = sensorManager
        // The manager and sensor are looked up only once and reused for every later registration.
        if (sensorManager == null) {
            sensorManager =
                AppHolder.instance.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

            this.sensorManager = sensorManager
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }
        val active = listening
        val registered = registered

        if (!active && !registered) {
            return
        }

        // Unregistering before a possible re-register lets a new sampleRate take effect, because a
        // registration keeps the rate it was made with.
        if (registered) {
            sensorManager.unregisterListener(listener, sensor)
            this.registered = false
        }

        if (!active) {
            return
        }

        sensorManager.registerListener(listener, sensor, sampleRate)
        this.registered = true
    }

    /**
     * Stores the flag and registers or unregisters the listener to match it.
     */
    fun setActive(value: Boolean) {
        listening = value
        updateRegistration()
    }

    fun setSampleRate(value: Int) {
        // An unchanged rate skips re-registration; a rate set while not listening is only stored
        // and is used by the next setActive(true).
        if (sampleRate == value) {
            return
        }

        sampleRate = value
        updateRegistration()
    }
}
