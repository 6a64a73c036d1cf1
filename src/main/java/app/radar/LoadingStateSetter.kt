/*
 * A callback that puts the given timeline seek bar into the weather-loading state.
 */
package app.radar

import yo.radar.view.TimeLineSeekBar

internal class LoadingStateSetter(private val bar: TimeLineSeekBar) : Function0<Unit> {
    override fun invoke() {
        bar.state = TimeLineSeekBar.State.LOADING_WEATHER
    }
}
