/*
 * Opens the airport landscape on a fresh LandscapeTestHost before each test and disposes it after,
 * then finds parts in the landscape view's tree to check tint, birds, plane motion and jet sound.
 * The host's setMonth, setHour and setWeather calls drive the scene, and each assertion reads the
 * parts right after those calls return. The motion and sound tests sleep on the wall clock before
 * idling the Robolectric main looper, because the landscape's frames advance by real elapsed time.
 */
package app.airport

import airport.runaway.CarsPart
import airport.runaway.Plane
import airport.runaway.PlaneTakeoffScript
import airport.runaway.PlanesPart
import airport.runaway.RunawayCar
import android.os.Looper
import app.graphics.math.SoundClip
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sky.LandscapeTestHost
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.GroundPart

/**
 * The airport opened on its view for Tokyo: night darkens its airfield and its cars while their
 * beacons keep shining, lights up its planes' wing lights, and rain keeps its birds down; its
 * planes fly at their speed.
 */
@RunWith(RobolectricTestRunner::class)
class AirportLandscapeTest {
    private lateinit var t: LandscapeTestHost

    @Before
    fun setUp() {
        t = LandscapeTestHost()
    }

    private fun open(): Landscape = t.open("com.yowindow.airport")

    /**
     * Flattens the part tree depth-first in pre-order: each child comes before its own
     * descendants, the starting part itself is left out, and a leaf gives an empty list.
     */
    private fun parts(part: LandscapePart): List<LandscapePart> = part.children.flatMap { listOf(it) + parts(it) }

    @After
    fun tearDown() {
        t.dispose()
    }

    /**
     * The sum of the fill and fog channels of the part's tint.
     */
    private fun lightness(dob: DisplayObject?): Float {
        // checkNotNull fails the test with IllegalStateException when the part has no display
        // object, instead of reading a null tint.
        val ct = checkNotNull(dob).requestColorTransform()
        return lightness(ct)
    }

    /**
     * Sums six entries and leaves out indices 3 and 7; the night checks compare these sums as
     * ratios, so only their relative size matters.
     */
    private fun lightness(ct: FloatArray): Float = ct[0] + ct[1] + ct[2] + ct[4] + ct[5] + ct[6]

    @Test
    fun nightDarkensTheAirfieldAndRainKeepsTheBirdsDown() {
        val landscape = open()
        val parts = landscape.getLandscapeView().parts.children
        val field = parts.filterIsInstance<GroundPart>().first()
        val birds = parts.filterIsInstance<BirdsPart>().single()
        assertTrue(field.isAttached)

        // July in Tokyo keeps noon in daylight and 1 am in darkness.
        t.setMonth(Calendar.JULY)
        t.setHour(12f)
        val noon = lightness(field.dob)
        assertTrue(birds.isFlying)
        t.setHour(1f)
        val night = lightness(field.dob)
        // Night must come below half of noon: a noon sum of 4.0 allows at most 1.99.
        assertTrue("field at night ($night) is darker than at noon ($noon)", night < noon / 2)
        assertFalse(birds.isFlying)

        t.setHour(12f)
        // Back at noon, where the birds flew before, so grounding them here comes from the rain
        // alone.
        t.setWeather("overcast", "rain")
        assertFalse(birds.isFlying)
    }

    @Test
    fun carsDarkenAtNightWhileTheirBeaconsShineAndPlanesLightTheirWingsAtNight() {
        val all = parts(open().getLandscapeView())
        val cars = all.filterIsInstance<CarsPart>().single().children.filterIsInstance<RunawayCar>()
        // The field holds one or two cars, and only the first is checked.
        assertTrue("${cars.size} cars on the field", cars.size in 1..2)
        val car = cars.first()
        val beacon = car.actor.getChildByNameOrNull("beaconLight_mc") as BeaconLight
        val plane = all.filterIsInstance<Plane>().single()
        val wingLight = checkNotNull((plane.actor.content as DisplayObjectContainer).getChildByNameOrNull("closeWingLight_mc"))

        t.setMonth(Calendar.JULY)
        t.setHour(12f)
        val carNoon = lightness(car.actor.content)
        // The beacon's tint is read from its ctv array directly rather than through
        // requestColorTransform.
        val beaconNoon = lightness(beacon.ctv)
        assertFalse(wingLight.isVisible)
        t.setHour(1f)
        assertTrue(lightness(car.actor.content) < carNoon / 2)
        // The beacon may drift by at most a tenth of its noon sum: 3.0 at noon allows 2.7 to 3.3
        // at 1 am.
        assertEquals(beaconNoon, lightness(beacon.ctv), beaconNoon * 0.1f)
        assertTrue(wingLight.isVisible)
    }

    @Test
    fun aLandingPlaneFliesInAtItsSpeed() {
        val plane = parts(open().getLandscapeView()).filterIsInstance<Plane>().single()
        val x = plane.actor.worldX
        // its script steps it by the wall-clock time since its last step
        Thread.sleep(200)
        // Idling 100 ms runs the pending frames; the check asks for only half of the 0.2 s slept,
        // so a vx of -300 px/s needs more than 30 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val flown = abs(plane.actor.worldX - x)
        assertTrue("flew $flown px in 0.2 s at ${plane.actor.vx} px/s", flown > abs(plane.actor.vx) * 0.1f)
    }

    /**
     * The next plane takes off; on the field's left half its jet is still heard (its place on the
     * screen pans the sound, it does not silence it).
     */
    @Test
    fun aTakingOffPlaneIsHeardOnTheLeftOfTheField() {
        val landscape = open()
        landscape.setPlay(true)
        val plane = checkNotNull(parts(landscape.getLandscapeView()).filterIsInstance<PlanesPart>().single().spawnPlane())
        // Reflection reads the private script field of Plane and then the sound field of its
        // PlaneTakeoffScript; renaming either field breaks this test at run time.
        val script = Plane::class.java.getDeclaredField("script").apply { isAccessible = true }.get(plane)
        val sound = PlaneTakeoffScript::class.java.getDeclaredField("sound").apply { isAccessible = true }.get(script) as SoundClip
        // A quarter of the view width, so 250 px on a 1000 px wide view.
        plane.actor.worldX = landscape.getLandscapeView().width * 0.25f
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue("jet volume ${sound.volume}", sound.volume > 0f)
    }
}
