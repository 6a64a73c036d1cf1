/*
 * Delivers a finished cache-records task to its ForecastWeather unless that forecast is disposed.
 */
package yo.lib.mp.model.location.weather

internal class CacheRecordsReadyAction(val forecast: ForecastWeather, val task: ForecastWeather.CacheRecordsTask) : Function0<Unit> {

    override fun invoke() {
        if (forecast.isDisposed) return
        forecast.cacheRecordsReady(task)
    }
}
