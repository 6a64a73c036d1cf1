/*
 * A callback that switches the radar timeline seek bar into its weather-loading error state.
 */
package app.radar

import yo.radar.view.TimeLineSeekBar

internal class ErrorStateSetter(private val radar: RadarFragment) : Function0<Unit> {
    override fun invoke() {
        radar.myControlBar.timeLineSeekBar.state = TimeLineSeekBar.State.ERROR_LOADING_WEATHER
    }
}
