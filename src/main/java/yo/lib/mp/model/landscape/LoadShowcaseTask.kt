/*
 * Loads the landscape showcase into the repository's model as a composite task. doInit blocks a
 * second concurrent run, then reads the cached model. afterRead then picks a path: with nothing
 * cached it downloads the full showcase; when the last version check has timed out or
 * forceVersionCheck is set, it downloads only the server's version timestamp. A different
 * timestamp leads to a full download, while a matching one only refreshes the check time.
 * Downloads are added as child tasks, so the composite waits for them, and doFinish writes the
 * repository asynchronously only when a step changed the model.
 */
package yo.lib.mp.model.landscape

import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.util.GeoUtils
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.file.FileFactory
import rs.lib.mp.file.TextLoadTask
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

class LoadShowcaseTask(
    private val repository: LandscapeShowcaseRepository
) : CompositeTask() {
    /**
     * afterRead reads this flag, so set it before the task starts; true makes a cached model check
     * the server version even if the check hasn't timed out.
     */
    var forceVersionCheck: Boolean = false
    /**
     * afterVersionDownload and afterDownload set this when they change the model; doFinish saves
     * the repository only when it is true.
     */
    private var isSaveRequired: Boolean = false
    /**
     * Together with a debug build, this makes both download paths read the bundled asset
     * showcase.json instead of the server.
     */
    private var isUsingMockShowcase = false

    /**
     * When the model is already loaded, this continues at once. Otherwise it starts the database
     * read and adds a child ActionTask that only the read-finished signal completes, so the
     * composite can't finish before afterRead has run and possibly added downloads.
     */
    private fun read() {
        if (repository.showcaseModel.isLoaded) {
            Logger.log(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }

        Logger.log(LOG_TAG, "read: waiting for cache load")
        val waitSignalTask = ActionTask()
        repository.readShowcaseDatabase()
        // addOnce limits the listener to this read; afterRead runs before done() so that any
        // download it adds joins the composite while it is still open.
        repository.onReadShowcaseFinished.addOnce {
            afterRead()
            waitSignalTask.done()
        }
        add(waitSignalTask, false, "successive")
    }

    /**
     * Loaded and not timed out (and not forced) adds nothing, so the task finishes with no network
     * call; loaded but timed out or forced leads to a version check; not loaded leads to a full
     * download.
     */
    private fun afterRead() {
        GeoUtils.flushWorker()
        val showcaseModel = repository.showcaseModel
        if (showcaseModel.isLoaded) {
            if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
                downloadShowcaseTimestamp()
            }
        } else {
            downloadShowcase()
        }
    }

    private fun downloadShowcase() {
        GeoUtils.flushWorker()
        add(createShowcaseDownloadTask())
    }

    private fun downloadShowcaseTimestamp() {
        Logger.log(LOG_TAG, "downloadVersion")
        GeoUtils.flushWorker()

        // The mock branch parses the asset text on the background thread; the real branch hands
        // the result to handleDownloadFinish.
        val url = buildCheckVersionUrl()
        val task = if (isUsingMockShowcase && BuildConfig.isDebug) {
            FileFactory
                .createReadTask("assets://showcase/showcase.json")
                .also { mockTask ->
                    mockTask.onFinishSignal.add {
                        TimeUtils.getBackgroundThread().post {
                            handleMockShowcaseVersionLoaded(mockTask)
                        }
                    }
                }
        } else {
            JsonDownloadTask(url, false).also { task ->
                task.onFinishSignal.add {
                    handleDownloadFinish(task)
                }
            }
        }
        add(task, true)
    }

    /**
     * The timestamps are compared as strings, so any difference, not only a newer value, triggers
     * a full download. Example: local "100" and server "101" download; both "100" only stamp the
     * check time, which restarts the timeout, and schedule a save.
     */
    private fun afterVersionDownload(serverVersion: String) {
        GeoUtils.flushWorker()
        val showcaseModel = repository.showcaseModel
        Logger.log(LOG_TAG, "afterVersionDownload: server=$serverVersion, local=${showcaseModel.serverModel.versionTimestamp}")
        if (serverVersion != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
            return
        }

        showcaseModel.versionCheckTimestamp = TimeUtils.currentTimeMillis()
        isSaveRequired = true
    }

    override fun doInit() {
        GeoUtils.flushWorker()
        Logger.log(LOG_TAG, "RequestShowcaseTask.doInit(): forced=$forceVersionCheck")
        // The guard lives in the companion; starting a second instance before the first finishes
        // throws IllegalStateException here, and doFinish clears it.
        check(!ourAssertIsRunning) { "Already running" }
        ourAssertIsRunning = true
        read()
    }

    /**
     * The finish callback ignores cancellation and treats a download error or a body that isn't a
     * JSON object as failure. Otherwise it parses ServerShowcaseModel and passes it, with the raw
     * text, to afterDownload.
     */
    private fun createShowcaseDownloadTask(): Task2 {
        if (isUsingMockShowcase && BuildConfig.isDebug) {
            val mockTask = FileFactory.createReadTask("assets://showcase/showcase.json")
            mockTask.onFinishSignal.add {
                TimeUtils.getBackgroundThread().post {
                    handleMockShowcaseLoaded(mockTask)
                }
            }
            return mockTask
        }

        val task = JsonDownloadTask(buildShowcaseUrl(), true)
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (task.isCancelled) {
                    return
                }
                val json = task.jsonObject
                val isError = task.getError() != null || json == null
                Logger.log(LOG_TAG, "showcaseDownload: success=${!isError}")
                if (isError) {
                    // A body that parsed as JSON but not as an object, such as an array, is
                    // reported with its raw text to the crash reporter before the task fails;
                    // plain download errors only fail.
                    task.json?.let {
                        if (it !is JsonObject) {
                            CrashReporter.setStringKey("json", task.text)
                            CrashReporter.recordException(IllegalStateException("Invalid json response"))
                        }
                    }
                    // errorFinish ends the composite with an error, so this path neither updates
                    // the model nor requests a save.
                    errorFinish(
                        RsError(
                            "showcaseDownloadError",
                            Localizer.translate("Error")
                        )
                    )
                    return
                }

                val serverShowcase = ServerShowcaseModel.fromJson(checkNotNull(json))
                val showcaseResponseWrapper = ShowcaseResponseWrapper(
                    checkNotNull(task.text),
                    serverShowcase
                )
                afterDownload(showcaseResponseWrapper)
            }
        }
        return task
    }

    /**
     * The checks match the full showcase download; a valid object without versionTimestamp fails
     * checkNotNull and throws instead of error-finishing.
     */
    private fun handleDownloadFinish(task: JsonDownloadTask) {
        if (task.isCancelled) {
            return
        }

        val json = task.jsonObject
        val isError = task.getError() != null || json == null
        Logger.log(LOG_TAG, "downloadVersion: success=${!isError}")
        if (isError) {
            task.json?.let {
                if (it !is JsonObject) {
                    CrashReporter.setStringKey("json", task.text)
                    CrashReporter.recordException(IllegalStateException("Invalid json response"))
                }
            }
            errorFinish(
                RsError(
                    "versionUpdateError",
                    Localizer.translate("Error")
                )
            )
            return
        }

        val serverVersion = checkNotNull(ServerShowcaseVersionModel.fromJson(checkNotNull(json)).versionTimestamp)
        afterVersionDownload(serverVersion)
    }

    /**
     * This stores both the raw JSON text and the parsed model, refreshes per-landscape premium
     * info, and stamps the check time so a later run treats the showcase as fresh.
     */
    private fun afterDownload(showcaseResponseWrapper: ShowcaseResponseWrapper) {
        GeoUtils.flushWorker()

        // update showcase model fields
        val showcaseModel = repository.showcaseModel
        showcaseModel.updateWithServerJson(
            showcaseResponseWrapper.json,
            showcaseResponseWrapper.serverShowcase
        )

        updateLandscapeServerInfos(showcaseResponseWrapper.serverShowcase)

        showcaseModel.versionCheckTimestamp = TimeUtils.currentTimeMillis()
        isSaveRequired = true
    }

    /**
     * For each landscape, this finds or creates its LandscapeInfo under the id from
     * resolvePhotoLandscapeUrl, sets serverInfo.isPremium, then invalidates and applies the info.
     */
    private fun updateLandscapeServerInfos(serverShowcase: ServerShowcaseModel) {
        for (group in serverShowcase.groups) {
            group.landscapes.forEachIndexed { index, landscape ->
                val serverId = LandscapeServer.resolvePhotoLandscapeUrl(landscape.id.toString())
                var info = LandscapeInfoCollection.get(serverId)
                if (info == null) {
                    info = LandscapeInfo(serverId)
                }
                val serverInfo = info.serverInfo ?: ServerLandscapeInfo()
                // Elvis binds tighter than &&, so this reads (explicit flag ?: index > 0) &&
                // group.isPremium. In a non-premium group every landscape is free. In a premium
                // group a null flag makes all but the first premium, e.g. index 0 gives false and
                // index 2 gives true.
                serverInfo.isPremium = landscape.isPremium() ?: (index > 0) && group.isPremium
                info.serverInfo = serverInfo
                // The collection is queried again so a newly created info is put once, while an
                // existing one is only updated in place.
                if (LandscapeInfoCollection.get(serverId) == null) {
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
            }
        }
    }

    /**
     * A null text returns without updating anything; the parse runs on whatever thread calls this,
     * which the mock path of createShowcaseDownloadTask sets to the background thread.
     */
    fun handleMockShowcaseLoaded(task: TextLoadTask) {
        val json = task.text
        if (json == null) {
            return
        }
        val showcaseSpecFromJson = ServerShowcaseModel.fromJson(JsonHelpers.parseJson(json))
        afterDownload(ShowcaseResponseWrapper(checkNotNull(task.text), showcaseSpecFromJson))
    }

    /**
     * This is the mock counterpart of handleDownloadFinish: a null text leaves the model alone,
     * otherwise the timestamp goes through the same comparison.
     */
    fun handleMockShowcaseVersionLoaded(task: TextLoadTask) {
        val json = task.text
        if (json == null) {
            return
        }
        val text = json
        val versionTimestamp = checkNotNull(ServerShowcaseVersionModel.fromJson(JsonHelpers.parseJson(text)).versionTimestamp)
        afterVersionDownload(versionTimestamp)
    }

    /**
     * The running guard is cleared on every finish, including errors and cancellation, before the
     * optional save.
     */
    override fun doFinish(e: TaskEvent) {
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"
        /**
         * Because this flag is shared by all instances, only one showcase load may run at a time.
         */
        private var ourAssertIsRunning: Boolean = false
        @JvmField
        var ourShowcaseIntroductionVersionCode: Int = 0

        /**
         * The showcase server's address.
         */
        @JvmField
        var apiServerUrl = "https://api-server.example"

        /**
         * URL to check the showcase version only.
         */
        fun buildCheckVersionUrl(): String =
            buildString {
                append(apiServerUrl)
                append("/api/showcase")
                // This query is all that sets the version-check URL apart from buildShowcaseUrl;
                // its response is parsed as ServerShowcaseVersionModel.
                append("?version_only=true")
            }

        /**
         * URL to get the full showcase.
         */
        fun buildShowcaseUrl(): String =
            buildString {
                append(apiServerUrl)
                append("/api/showcase")
            }
    }
}
