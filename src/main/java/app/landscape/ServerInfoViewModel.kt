/*
 * Loads and updates the server-side details of one landscape for a screen. initFromArgs must run
 * first, since it decodes the item, links it to the shared LandscapeInfoCollection entry and
 * starts the info download. Results are written into that shared LandscapeInfo. The view hears of
 * progress through two callbacks, infoCallback for the info load and actionCallback for like and
 * dislike votes, and each gets a loading state and later a ready state. At most one load and one
 * vote are tracked at a time, in loadRequest and voteRequest. dispose detaches both callbacks and
 * cancels both requests.
 */
package app.landscape

import androidx.lifecycle.ViewModel
import app.core.BuildConfig
import app.core.Logger
import app.organizer.LandscapeViewItem
import app.organizer.ViewState
import app.util.Bundle2
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class ServerInfoViewModel: ViewModel() {
    /**
     * Set only by initFromArgs, and reading it before that throws.
     */
    lateinit var landscapeItem: LandscapeViewItem
        private set
    private var voteRequest: Task2? = null
    private var loadRequest: Task2? = null

    private var infoCallback: ((ViewState) -> Unit)? = null
    private var actionCallback: ((ViewState) -> Unit)? = null

    private var serverInfo: ServerLandscapeInfo? = null

    fun initFromArgs(args: Bundle2) {
        // A missing "item" argument throws IllegalArgumentException.
        val json = args.getString("item") ?: throw IllegalArgumentException("Required value was null.")
        landscapeItem = LandscapeViewItem.fromJsonString(json)
        // Reuses the shared entry for this id, or creates and registers one so that later lookups
        // find the same instance.
        val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId) ?: LandscapeInfo(landscapeItem.landscapeId).also { LandscapeInfoCollection.put(it) }
        landscapeItem.landscapeInfo = landscapeInfo
        // This runs during init, so the loading state is reported only if infoCallback was set
        // beforehand. The ready state goes to whatever callback is set when the download finishes.
        loadServerInfo()
    }

    private fun loadServerInfo() {
        Logger.log("LandscapeOrganizer::ServerInfoViewModel", "loadServerInfo: $landscapeItem")
        // An in-flight download is not restarted, and the caller only gets the loading state
        // again.
        if (loadRequest != null) {
            infoCallback?.invoke(ViewState.createLoading())
            return
        }
        if (serverInfo != null) {
            infoCallback?.invoke(ViewState.createReady())
            return
        }
        infoCallback?.invoke(ViewState.createLoading())
        val url = "http://landscapes.example/api/landscape_info?lid=" + landscapeItem.shortId
        val task = JsonDownloadTask(url)
        task.onFinishSignal.add {
            val json = task.jsonObject
            // A null body leaves the model untouched but still clears the request and reports
            // ready, so a failed load looks finished to the view.
            if (json != null) {
                val serverInfo = ServerLandscapeInfo.fromServerJson(json)
                val landscapeInfo = checkNotNull(landscapeItem.landscapeInfo)
                // Carries the premium flag over from the previously stored info, because the
                // object built from the response replaces it.
                if (landscapeInfo.serverInfo != null) {
                    serverInfo.isPremium = landscapeInfo.serverInfo!!.isPremium
                }
                landscapeInfo.serverInfo = serverInfo
                landscapeInfo.invalidateAll()
                landscapeInfo.apply()
            }
            loadRequest = null
            infoCallback?.invoke(ViewState.createReady())
        }
        // Recorded before start, so the handler's reset to null is not overwritten if the task
        // finishes inside start().
        loadRequest = task
        task.start()
    }

    /**
     * Any category other than "native" or "author" counts as a user landscape.
     */
    fun isUserLandscape() = landscapeItem.category != "native" && landscapeItem.category != "author"

    fun dispose() {
        infoCallback = null
        actionCallback = null
        // Finish handlers are removed before cancelling, so the handlers set up above do not run
        // for a cancelled task.
        voteRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            voteRequest = null
        }
        loadRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            loadRequest = null
        }
    }

    fun sendLike(like: Boolean) {
        // Only one vote is allowed at a time, and a second call while one is pending throws
        // IllegalStateException.
        check(voteRequest == null)
        actionCallback?.invoke(ViewState.createLoading())
        val path = if (like) "like" else "dislike"
        val url = "http://landscapes.example/api/$path?cid=${YoServer.clientId}&lid=${landscapeItem.shortId}"
        val task = JsonUploadTask(url)
        task.onFinishSignal.add {
            val data = task.result
            // A result that is not a JSON object changes nothing locally but still ends the vote
            // with a ready state.
            if (data is JsonObject) {
                val landscapeInfo = checkNotNull(landscapeItem.landscapeInfo)
                val serverInfo = ServerLandscapeInfo.fromServerJson(data)
                // The local like state is updated first. Only likesCount is then taken from the
                // response and merged into the stored server info, which is created empty if
                // absent; debug builds fail instead when it is absent.
                if (like) {
                    landscapeInfo.like()
                } else {
                    landscapeInfo.disLike()
                }
                if (BuildConfig.DEBUG) checkNotNull(landscapeInfo.serverInfo)
                val landscapeServerInfo = landscapeInfo.serverInfo ?: ServerLandscapeInfo()
                landscapeServerInfo.likesCount = serverInfo.likesCount
                landscapeInfo.serverInfo = landscapeServerInfo
                landscapeInfo.invalidateAll()
                landscapeInfo.apply()
            }
            voteRequest = null
            actionCallback?.invoke(ViewState.createReady())
        }
        voteRequest = task
        task.start()
    }

    fun getInfoCallback() = infoCallback

    fun getActionCallback() = actionCallback

    /**
     * Passing null detaches the view. Both callbacks are invoked from the tasks' finish handlers.
     */
    fun setInfoCallback(callback: ((ViewState) -> Unit)?) {
        infoCallback = callback
    }

    fun setActionCallback(callback: ((ViewState) -> Unit)?) {
        actionCallback = callback
    }

}
