package app.location

import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Downloads a location's info from the location server and puts it into the
 * LocationInfoCollection (see [LocationInfoDownloadTask]). One download at a time: a new one
 * cancels the pending one.
 */
class LocationInfoDownloader : yo.lib.mp.model.location.LocationInfoDownloader() {
    private var task: LocationInfoDownloadTask? = null
    private var pendingLocation: LocationInfo? = null

    override fun download(locationInfo: LocationInfo, shouldFlyTo: Boolean) {
        cancel()
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(locationInfo.id))
        task.onFinishCallback = Task2.TaskFinishCallback {
            if (this.task === task) {
                this.task = null
                pendingLocation = null
            }
        }
        this.task = task
        pendingLocation = locationInfo
        task.start()
    }

    override fun cancel() {
        val task = task ?: return
        this.task = null
        pendingLocation = null
        task.cancel()
    }

    override fun dispose() {
        cancel()
    }

    override fun isPending(): Boolean = task != null

    override fun getPendingLocation(): LocationInfo? = pendingLocation
}
