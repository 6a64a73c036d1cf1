package app.building

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sky.LandscapeTestHost
import stubs.waitUntil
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
}
