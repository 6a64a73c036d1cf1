package app.tilt

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import app.core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/**
 * The tilt controller listens to the device's accelerometer while it is active, for the shake
 * gesture, whether or not tilt is on.
 */
@RunWith(RobolectricTestRunner::class)
class TiltControllerTest {

    @Test
    fun anActiveControllerListensToTheAccelerometerWithTiltOff() {
        AppHolder.application = RuntimeEnvironment.getApplication()
        val sensorManager = shadowOf(AppHolder.application.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val controller = TiltController()
        controller.setActive(true)
        assertEquals(1, sensorManager.listeners.size)
        controller.setActive(false)
        assertEquals(0, sensorManager.listeners.size)
    }
}
