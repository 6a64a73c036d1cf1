package app.building

import android.os.Looper
import android.view.MotionEvent
import input.MotionInputEvent
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import sky.LandscapeTestHost
import stubs.waitUntil
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.man.Man

/**
 * The town's street life on the town landscape (Tokyo): its actors load from the shipped art
 * (landscape/share/town) as the landscape's preload runs, its road gets its cars and its pavement
 * people, and the cars' headlights are on at night only.
 */
@RunWith(RobolectricTestRunner::class)
class TownStreetLifeTest {
    private val test = LandscapeTestHost()

    @After
    fun tearDown() {
        test.dispose()
    }

    @Test
    fun theStreetHasCarsAndPeopleAndTheCarsLightTheirHeadlightsAtNight() {
        test.setHour(8.5f)
        test.open("com.yowindow.town")
        // The town shows once its parts' preload is done: the actors' atlas decodes on a worker.
        waitUntil { test.host.landscape is TownLandscape }
        val town = test.host.landscape
        val street = town.getLandscapeView().parts.children.filterIsInstance<TownStreetLife>().single()
        assertTrue("the street shows once its actors have loaded", street.isAttached)

        val actors = street.container.children
        val cars = actors.filterIsInstance<Car>()
        assertEquals(4, cars.size)
        assertTrue("people walk the pavement at rush hour", actors.count { it is Man } > 0)
        fun headlightsOn() = cars.count { it.getChildByName("head_light").isVisible }
        assertEquals(0, headlightsOn())
        test.setHour(23f)
        assertEquals(4, headlightsOn())
        test.setHour(12f)
        assertEquals(0, headlightsOn())
    }

    /**
     * At Halloween the town's street shows death as a ghost; a finger's tap on it makes it jump
     * up, well above the bob of its float.
     */
    @Test
    fun atHalloweenDeathJumpsWhenTapped() {
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, Calendar.OCTOBER, 30) }
        test.momentModel.moment.setLocalDay(day.timeInMillis)
        test.momentModel.moment.dispatchChanged()
        test.setHour(22f)
        test.open("com.yowindow.town")
        waitUntil { test.host.landscape is TownLandscape }
        val street = test.host.landscape.getLandscapeView().parts.children.filterIsInstance<TownStreetLife>().single()
        val death = street.container.children.filterIsInstance<Ghost>().single { it.name == "death" }
        fun bitmaps(o: DisplayObject): List<Bitmap2> = if (o is Bitmap2) listOf(o) else (o as? DisplayObjectContainer)?.children?.flatMap { bitmaps(it) } ?: emptyList()
        val body = bitmaps(death).filter { it.hasTexture() }.maxBy { it.requireTexture().frame.width * it.requireTexture().frame.height }
        val frame = body.requireTexture().frame
        val at = body.localToGlobal(Point2(frame.width / 2, frame.height / 2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        val y = death.worldY
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            death.requireStage().interactionManager.handleEvent(MotionInputEvent(MotionEvent.obtain(0L, 0L, action, at.x, at.y, 0), 0L), 0L)
        }
        // The landscape's clock steps its frames by the wall clock's time between them.
        repeat(20) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        val bob = 10 * death.zScale * street.vectorScale
        assertTrue("death rose ${y - death.worldY}, its bob is $bob", y - death.worldY > 2 * bob)
    }
}
