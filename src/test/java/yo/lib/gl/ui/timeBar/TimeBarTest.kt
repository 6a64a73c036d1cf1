package yo.lib.gl.ui.timeBar

import android.view.MotionEvent
import app.core.TimeUtils
import app.landscape.core.FontStyle
import app.time.CurrentTimeFormat
import app.time.TimeFormat
import input.MotionInputEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.ui.PressableHighlight
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.SizedDisplayObject
import units.UnitManager
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The time bar over today at 06:00 (GMT zone): the rest of the day spans the bar from the current
 * time, hour labels every six hours, and taps and drags move the landscape's moment but never
 * before now.
 */
@RunWith(RobolectricTestRunner::class)
class TimeBarTest {
    private val hour = 3_600_000L
    private val now = TimeUtils.date(2024, 3, 1, 6, 0, 0)
    private lateinit var stage: UiTestStage
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var bar: TimeBar

    @Before
    fun setUp() {
        TimeUtils.setFakeTime(now)
        UnitManager.setCurrent("metric")
        stage = UiTestStage.create()
        CurrentTimeFormat.setCurrentFormat(TimeFormat())
        location = Location("timeBarTest")
        momentModel = MomentModel(location, "timeBarTest")
        bar = TimeBar(location, momentModel)
        bar.todaySkin = PressableHighlight()
        bar.tomorrowSkin = PressableHighlight()
        bar.separatorSkin = PressableHighlight()
        bar.cursor.body = Quad().apply { setSize(10f, 10f) }
        bar.cursor.dot = Quad()
        bar.cursor.glow = Quad()
        bar.cursor.shadow = Quad()
        bar.timeLayer.fontStyle = FontStyle()
        bar.temperatureLayer.fontStyle = FontStyle()
        bar.timeLayer.setStripe(object : SizedDisplayObject() {
            override fun onSizeChanged() {}
        })
        bar.setSize(500f, 100f)
        stage.addChild(bar)
        bar.validate()
    }

    @After
    fun tearDown() {
        TimeUtils.setFakeTime(0)
        UiTestStage.release(stage)
    }

    /** Within a minute: the bar maps pixels to times in Float. */
    private fun assertTime(expected: Long, actual: Long) = assertEquals(expected.toDouble(), actual.toDouble(), 60_000.0)

    private fun touch(action: Int, x: Float, handled: Boolean = false) {
        val event = MotionInputEvent(MotionEvent.obtain(0, 0, action, x, 50f, 0), 0)
        event.setHandled(handled)
        bar.onMotion.dispatch(event)
    }

    @Test
    fun theRestOfTodaySpansTheBarFromNowWithALabelEverySixHours() {
        // 18 hours left, more than minimalHoursToFillScreen: stretched over the 400 px between the
        // margins
        assertEquals(50f, bar.getXForTime(now), 0.01f)
        assertEquals(250f, bar.getXForTime(now + 9 * hour), 0.01f)
        assertTime(now + 9 * hour, bar.getTimeForX(250f))
        assertEquals(listOf("24:00", "18:00", "12:00"), UiTestStage.texts(bar.timeLayer.txtContainer))
    }

    @Test
    fun tapsAndDragsMoveTheLandscapeMomentButNeverBeforeNow() {
        val moment = momentModel.moment
        assertTrue(moment.isLive())
        // a tap moves by 24 hours per content width: 100 px is 6 hours after 15:00
        touch(MotionEvent.ACTION_DOWN, 250f)
        touch(MotionEvent.ACTION_UP, 350f)
        assertFalse(moment.isLive())
        assertTime(now + 15 * hour, moment.getLocalTimeMs())

        // a drag follows the bar's own scale, 18 hours over 400 px: 100 px is 4.5 hours
        moment.goLive()
        touch(MotionEvent.ACTION_DOWN, 250f)
        touch(MotionEvent.ACTION_MOVE, 250f, handled = true)
        touch(MotionEvent.ACTION_MOVE, 350f, handled = true)
        touch(MotionEvent.ACTION_UP, 350f)
        assertTime(now + 9 * hour + 9 * hour / 2, moment.getLocalTimeMs())

        // moving to before the current time goes back to live
        touch(MotionEvent.ACTION_DOWN, 150f)
        touch(MotionEvent.ACTION_UP, 50f)
        assertTrue(moment.isLive())
    }

    @Test
    fun aDragFromAMomentAheadOfNowKeepsTheTimeUnderTheFinger() {
        val moment = momentModel.moment
        moment.setLocalTimeMs(now + 9 * hour)
        moment.dispatchChanged()
        // recognised as a drag 50 px on; the bar still spans 18 hours over 400 px
        touch(MotionEvent.ACTION_DOWN, 250f)
        touch(MotionEvent.ACTION_MOVE, 300f, handled = true)
        touch(MotionEvent.ACTION_MOVE, 350f, handled = true)
        touch(MotionEvent.ACTION_UP, 350f)
        assertTime(now + 13 * hour + hour / 2, moment.getLocalTimeMs())
    }
}
