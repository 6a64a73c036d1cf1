package yo.lib.mp.model.landscape

import app.core.AppHolder
import app.core.TimeUtils
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * The "#random" landscape: the landscape shown now, the next one once its download is ready, and
 * the recent ones. The current landscape expires SWITCH_INTERVAL_MS after it was first seen; when
 * it is seen expired and the next one is ready, they switch and onSwitch is dispatched.
 * Saved in the landscape options JSON under "random".
 */
class RandomLandscapeController(private val manager: LandscapeManager) {
    val onSwitch = Signal<Any?>()

    var currentId: String = DEFAULT_LANDSCAPE_ID
        private set
    var nextId: String? = null
        private set
    val historyList: MutableList<String> = ArrayList()

    /** How many times a next landscape was asked of the server. */
    var counter = 0
        private set

    private var currentSeenGmt = 0L

    val isCurrentExpired: Boolean
        get() = currentSeenGmt != 0L && TimeUtils.nowGmt() - currentSeenGmt >= SWITCH_INTERVAL_MS

    fun start() {
        val json = YoModel.landscapeRepo.optionsJson ?: return
        readJson(JsonHelpers.getObject(json, "random"))
    }

    /**
     * The random landscape is on screen: switches to the next landscape when the current one has
     * expired, and asks for a next one when none is ready.
     */
    fun seeCurrent() {
        if (currentSeenGmt == 0L) {
            currentSeenGmt = TimeUtils.nowGmt()
            manager.invalidate()
        }
        val next = nextId
        if (isCurrentExpired && next != null) {
            historyList.add(currentId)
            while (historyList.size > HISTORY_SIZE) historyList.removeAt(0)
            currentId = next
            nextId = null
            currentSeenGmt = TimeUtils.nowGmt()
            manager.invalidate()
            onSwitch.dispatch(null)
        }
        manager.apply()
        if (nextId == null) {
            requestNext()
        }
    }

    fun onNextReady(landscapeId: String) {
        nextId = landscapeId
        manager.invalidate()
        manager.apply()
    }

    private fun requestNext() {
        counter++
        manager.invalidate()
        manager.apply()
        val request = DownloadRandomLandscapeWorker.createRequestBuilder().build()
        WorkManager.getInstance(AppHolder.context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    private fun readJson(json: JsonObject?) {
        if (json == null) return
        currentId = JsonHelpers.getString(json, "currentId") ?: DEFAULT_LANDSCAPE_ID
        nextId = JsonHelpers.getString(json, "nextId")
        currentSeenGmt = JsonHelpers.getLongOrDefault(json, "currentSeenGmt", 0L)
        counter = JsonHelpers.getIntOrDefault(json, "counter", 0)
        historyList.clear()
        JsonHelpers.getArray(json, "history")?.forEach { historyList.add(it.jsonPrimitive.content) }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        val random = LinkedHashMap<String, JsonElement>()
        random["currentId"] = JsonPrimitive(currentId)
        nextId?.let { random["nextId"] = JsonPrimitive(it) }
        random["currentSeenGmt"] = JsonPrimitive(currentSeenGmt)
        random["counter"] = JsonPrimitive(counter)
        random["history"] = JsonArray(historyList.map { JsonPrimitive(it) })
        map["random"] = JsonObject(random)
    }

    companion object {
        const val DEFAULT_LANDSCAPE_ID = LandscapeServer.LANDSCAPE_BASE_URL + "/634"
        const val SWITCH_INTERVAL_MS = 24 * 60 * 60 * 1000L
        private const val HISTORY_SIZE = 10
        private const val WORK_NAME = "random_landscape_download"
    }
}
