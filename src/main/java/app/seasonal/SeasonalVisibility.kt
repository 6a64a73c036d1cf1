/*
 * Tracks whether a snowman and garlands should show for the landscape context. Both flags are
 * recomputed at construction and whenever the context reports a full or day-level change. A change
 * in either flag fires its own signal, and listeners then read isSnowmanVisible or
 * isGarlandsVisible. Calling dispose detaches the listener from the context.
 */
package app.seasonal

import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.core.TimeUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

class SeasonalVisibility(private val context: LandscapeContext) {
    private var snowmanVisible = false
    private var garlandsVisible = false
    val snowmanVisibleEvent = Signal<Any>()
    val garlandsVisibleEvent = Signal<Any>()
    /**
     * Only full or day-level context deltas trigger a recompute; other deltas are ignored.
     */
    private val deltaListener = EventListener<DeltaEvent> { e ->
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.day) {
            update()
        }
    }

    /**
     * The listener is added before the first update, and that update may fire signals before any
     * outside listener subscribes.
     */
    init {
        this.context.deltaEvents.add(this.deltaListener)
        update()
    }

    fun dispose() {
        context.deltaEvents.remove(this.deltaListener)
    }

    val isSnowmanVisible: Boolean
        get() = this.snowmanVisible

    val isGarlandsVisible: Boolean
        get() = this.garlandsVisible

    fun update() {
        // Without location info, both flags keep their previous values and no signal fires.
        if (context.getLocation().info == null) return
        val active = this.context.isActive()
        val timestamp = context.moment.getLocalTime()
        val seasonDates = SeasonDates


        val garlandsEndDate = seasonDates.garlandsEnd()

        val snowmanEndDate = seasonDates.snowmanEnd()
        // CIS locations use their own garlands end date.
        val info = this.context.getLocation().info ?: throw IllegalStateException("Required value was null.")
        var garlandsEnd = garlandsEndDate
        if (info.isCis()) {
            garlandsEnd = seasonDates.cisGarlandsEnd()
        }

        val winterStartDate = seasonDates.winterStart()
        // winterStarted holds on or after the winter start date, while beforeGarlandsEnd and
        // snowman hold on or before their end dates.
        val winterStarted = TimeUtils.compareDates(timestamp, winterStartDate, false) >= 0

        val beforeGarlandsEnd = TimeUtils.compareDates(timestamp, garlandsEnd, false) <= 0
        val snowman = TimeUtils.compareDates(timestamp, snowmanEndDate, false) <= 0
        val winter = this.context.getDay().getSeasonId() == "winter"
        // Example: active, season id "winter", but after the snowman end and before winter start
        // gives false.
        var snowmanVisible = active && winter && (winterStarted || snowman)
        // forceVisible sets both flags true whatever the other conditions are.
        if (forceVisible) snowmanVisible = true
        // Signals fire only on a change, so repeated updates with the same result stay silent.
        if (this.snowmanVisible != snowmanVisible) {
            this.snowmanVisible = snowmanVisible
            val md = Event("snowmanVisibleChange")
            snowmanVisibleEvent.dispatch(md)
        }
        // Garlands ignore the season id, so an active context inside either date window is enough.
        var garlandsVisible = active && (winterStarted || beforeGarlandsEnd)
        if (forceVisible) garlandsVisible = true
        if (this.garlandsVisible != garlandsVisible) {
            this.garlandsVisible = garlandsVisible
            val md2 = Event("garlandsVisibleChange")
            garlandsVisibleEvent.dispatch(md2)
        }
    }

    companion object {
        /**
         * This switch is shared by all instances and only takes effect at each instance's next
         * update.
         */
        @JvmField
        var forceVisible: Boolean = false
    }
}
