/*
 * A callback for a finished weather load: it flushes the cells controller's loading object and
 * then sets the given bar to LOADED, ignoring its Boolean argument.
 */
package app.radar

import yo.radar.view.TimeLineSeekBar

internal class LoadedStateSetter(private val radar: RadarFragment, private val bar: TimeLineSeekBar) :
    Function1<Boolean?, Unit> {
    fun onLoaded(it: Boolean?) {
        radar.myWeatherCellsController.loading.flush()
        bar.state = TimeLineSeekBar.State.LOADED
    }

    override fun invoke(p1: Boolean?) {
        onLoaded(p1)
    }
}
