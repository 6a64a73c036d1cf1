/*
 * Holds the state of one landscape: flags, timestamps, trial and like status, the manifest, the
 * per-view infos and one transform for each orientation. It can keep a copy on another thread in
 * sync with a main info, which lives on the background thread and is taken from
 * LandscapeInfoCollection. Each checked setter calls invalidateAll, which marks a delta and
 * reschedules validate. Validate then runs on the owning thread, pushes a sealed copy of this info
 * to the main info and dispatches onChange. Changes to the main info come back through
 * onMainInfoChange and are flagged so they are not sent back again.
 */
package yo.lib.mp.model.landscape

import app.core.Action2
import app.core.BuildConfig
import app.core.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadBoundTask
import rs.lib.mp.thread.ThreadObject
import app.core.TimeUtils.formatTime
import app.core.TimeUtils.isUnset

class LandscapeInfo(val id: String): ThreadObject() {
    /**
     * Started through the task that syncToMainInfo returns. It subscribes to the main info and
     * copies it on the background thread, then applies the copy on this object's own thread.
     */
    inner class ThreadInitTask : Task2() {
        protected override fun doStart() {
            TimeUtils.getBackgroundThread().post {
                // follow the main info from its own thread, starting from its present content
                mainInfo.onChange.add(onMainInfoChange)
                // The listener is added before the copy is taken, on the same thread, so any later
                // change to the main info triggers a fresh copy.
                val info = mainInfo.copy()
                info.seal()
                threadController.post {
                    setContent(info)
                    // This must come after setContent, because the setters inside setContent call
                    // requestDelta, which resets isThreadCopy to false.
                    requestDelta().isThreadCopy = true
                    done()
                }
            }
        }
    }

    class OrientationInfo() {
        companion object {
            /**
             * Returns null for a null or empty string, for text that does not parse, and for JSON
             * that is not an object.
             */
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                if (s == null || s == "") return null
                val json = JsonHelpers.tryParseElement(s) ?: return null
                val o: OrientationInfo = OrientationInfo()
                if (!o.readJson(json)) return null
                return o
            }
        }

        var transform: LandscapeTransform? = null

        /**
         * Keeps its own LandscapeTransform object: it creates one or assigns into the existing
         * one, and never shares the transform of ob. A null transform on ob clears this one.
         */
        fun setContent(ob: OrientationInfo) {
            val tr = transform
            val obTransform = ob.transform
            if (tr == null) {
                transform = if (obTransform != null) LandscapeTransform(obTransform) else null
            } else {
                if (obTransform != null) {
                    tr.assign(obTransform)
                } else {
                    transform = null
                }
            }
        }

        /**
         * For example, {"scale":2} gives scale 2, and pan keeps the LandscapeTransform defaults
         * because there is no "pan" object. A present "pan" with no "y" sets y to 0. A value that
         * is not an object returns false and leaves transform as it was.
         */
        fun readJson(v: JsonElement): Boolean {
            val tr = LandscapeTransform()
            val json = v as? JsonObject ?: return false
            transform = tr
            tr.scale = JsonHelpers.getFloatOrDefault(json, "scale", 1f)
            val pan = JsonHelpers.getObject(json, "pan")
            if (pan != null) {
                tr.pan.x = JsonHelpers.getFloatOrDefault(pan, "x", 0f)
                tr.pan.y = JsonHelpers.getFloatOrDefault(pan, "y", 0f)
            }
            return true
        }

        fun toJsonString(): String? {
            if (transform == null) return null
            val map = LinkedHashMap<String, JsonElement>()
            writeJson(map)
            val json = JsonObject(map)
            return JsonHelpers.toJsonString(json)
        }

        /**
         * Writes {"scale":s,"pan":{"x":x,"y":y}}, the same shape that readJson reads back. With no
         * transform it writes nothing.
         */
        fun writeJson(map: MutableMap<String, JsonElement>) {
            val tr = transform ?: return
            JsonHelpers.putDouble(map, "scale", tr.scale.toDouble())
            val map2 = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putFloat(map2, "x", tr.pan.x)
            JsonHelpers.putFloat(map2, "y", tr.pan.y)
            val json = JsonObject(map2)
            JsonHelpers.putObject(map, "pan", json)
        }
    }

    enum class LikeStatus(val status: Int) {
        DEFAULT(0), LIKED(1), DISLIKED(-1);

        companion object {
            /**
             * Accepts only 0, 1 and -1. Any other stored value throws IllegalStateException.
             */
            fun fromInt(i: Int): LikeStatus {
                return values().find { it.status == i } ?: throw IllegalStateException("Required value was null.")
            }
        }
    }

    private val threadInitTask: ThreadInitTask by lazy { ThreadInitTask() }

    /**
     * Runs on the owning thread through validateAction. It consumes the pending delta, so several
     * changes made before it runs are handled in a single pass.
     */
    private val validate = object : Action2 {
        override fun run() {
            assertThread()
            val delta = this@LandscapeInfo.delta ?: return
            this@LandscapeInfo.delta = null
            // changes mirrored from the main info are not pushed back to it
            if (this@LandscapeInfo::mainInfo.isInitialized && !delta.isThreadCopy) {
                val copy = copy()
                copy.seal()
                val backgroundThread = TimeUtils.getBackgroundThread()
                backgroundThread.post {
                    mainInfo.setContent(copy)
                }
            }
            // A DeltaEvent, as the landscape reads it; listeners that read an Event get one too.
            val e = DeltaEvent(Event2.CHANGED, delta)
            onChange.dispatch(e)
        }
    }

    /**
     * Called on the background thread after the main info changes. It seals a copy there and
     * applies it on this object's thread, marking the delta as a thread copy so validate does not
     * push it back.
     */
    private val onMainInfoChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            val info = mainInfo.copy()
            info.seal()
            threadController.post {
                setContent(info)
                requestDelta().isThreadCopy = true
            }
        }
    }

    /**
     * Reading and writing are both checked against the owning thread. The debug-only checks reject
     * a value that still has a file scheme, and reject any value for ids with a content scheme.
     */
    var localPath: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()

            if (BuildConfig.DEBUG && value != null && value.startsWith("file://")) {
                throw IllegalArgumentException("path must NOT contain schema")
            }

            if (BuildConfig.DEBUG && id.startsWith("content://")) {
                throw IllegalArgumentException("Document landscapes do NOT have local path")
            }

            field = value
        }

    @JvmField
    var hasManifest = false

    /**
     * Like the setters below, assigning an equal value returns early with no delta. A real change
     * marks the whole info as changed through invalidateAll.
     */
    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Has no setter logic, so a change here requests no delta and does not by itself notify
     * listeners.
     */
    var serverVersionCheckTimestamp: Long = 0

    var timestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialTimestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialDaysCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRewardedTrial: Boolean = false
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var openCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var filesExpirationGmt: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * These four setters make no thread or seal checks of their own. A real change still reaches
     * invalidateAll, which asserts both.
     */
    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var landscapeBuilder: (() -> DisplayObject)? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            field = value
        }

    private lateinit var _manifest: LandscapeManifest

    /**
     * Seals the manifest if needed and makes sure there is a view info for each view id in the
     * manifest. Missing view infos are created and appended. It then sets the default view on the
     * view whose id is null. That view must already exist, or checkNotNull throws
     * IllegalStateException. Only the manifest flag of the delta is set, not all.
     */
    var manifest: LandscapeManifest
        set(value) {
            assertThread()
            _manifest = value
            if (!value.isSealed) {
                value.seal()
            }
            hasManifest = true
            val manifests = value.views
            for (m in manifests) {
                val id = m.id
                var view = findViewById(id)
                if (view == null) {
                    view = LandscapeViewInfo(this)
                    view.id = id
                    views.add(view)
                }
                view.manifest = m
            }
            var view = checkNotNull(findViewById(null))
            view.manifest = value.defaultView
            val delta = requestDelta()
            delta.manifest = true
        }
        get() {
            return _manifest
        }

    var serverInfo: ServerLandscapeInfo? = null

    /**
     * Compared with ==, so an equal JsonObject that is a different instance still returns early.
     */
    var customJson: JsonObject? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var onChange = Signal<Event2>(true)
        set(value) {
            assertThread()
            field = value
        }
        get() {
            assertThread()
            return field
        }

    /**
     * Null between validations. requestDelta creates it, and validate takes it and clears it.
     */
    internal var delta: LandscapeInfoDelta? = null

    val views: ArrayList<LandscapeViewInfo> = ArrayList<LandscapeViewInfo>()

    /**
     * Bound to threadController, so validate always runs on the thread that owns this info.
     */
    private val validateAction = ThreadBoundTask(validate, "Landscape.validate()", this.threadController)

    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()

    /**
     * Set only by syncToMainInfo. Until it is set, validate pushes nothing and requestDelta leaves
     * isThreadCopy alone.
     */
    lateinit var mainInfo: LandscapeInfo
        internal set

    /**
     * True for two fixed ids, otherwise taken from serverInfo. With no serverInfo it is false.
     */
    val isPremium: Boolean
        get() = ("com.yowindow.station" == this.id || "com.yowindow.ocean" == this.id || this.serverInfo?.isPremium ?: false)

    val isContentUri: Boolean
        get() = isContentUrl(this.id)

    val isNative: Boolean
        get() = Companion.isNative(this.id)

    /**
     * A zero day counter means no trial. An unset start time counts as an active trial. Otherwise
     * it compares elapsed milliseconds with the days times 86400000, one day in ms. For example,
     * with 3 days and a start 2 days ago, 172800000 < 259200000, so the trial is active.
     */
    val isTrialMode: Boolean
        get() {
            return when {
                trialDaysCounter == 0 -> false
                isUnset(trialTimestamp) -> true
                else -> TimeUtils.currentTimeMillis() - trialTimestamp < trialDaysCounter * 86400000L
            }
        }

    val isLiked: Boolean
        get() {
            return this.likeStatus == LikeStatus.LIKED
        }

    val defaultView: LandscapeViewInfo
        get() {
            assertThread()
            // Throws IndexOutOfBoundsException when there are no views yet.
            return this.views[0]
        }

    init {
        if (id.startsWith("file://")) {
            localPath = id.replace("file://", "")
        }
        if (id.startsWith("assets://")) {
            localPath = id.replace("assets://", "")
        }
    }

    /**
     * Forces the scheduled validation to run asynchronously now, rather than waiting for the
     * rescheduled run.
     */
    fun apply() {
        assertThread()
        val run = this.validateAction
        run.runAsync()
    }

    /**
     * The new instance goes through init with the same id, so it may get a localPath from the id
     * before setContent copies the rest.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val instance = LandscapeInfo(this.id)
        instance.setContent(this)
        return instance
    }

    fun disLike() {
        assertThread()
        if (this.likeStatus == LikeStatus.DISLIKED) return // no change
        this.likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    /**
     * The listener was added on the background thread, so it is removed there as well.
     */
    fun dispose() {
        TimeUtils.getBackgroundThread().post {
            if (this::mainInfo.isInitialized) {
                mainInfo.onChange.removeListener(onMainInfoChange)
            }
        }
    }

    /**
     * Seals each view together with this info, so a sealed copy carries sealed views.
     */
    protected override fun doSeal() {
        for (view in views) {
            view.seal()
        }
    }

    /**
     * Passing null finds the default view, which the manifest setter relies on.
     */
    fun findViewById(id: String?): LandscapeViewInfo? {
        return this.views.find { it.id == id }
    }

    /**
     * Takes 1 for portrait and 2 for landscape. Any other value throws.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        return when (orientation) {
            1 -> this.portraitInfo
            2 -> this.landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun invalidateAll() {
        assertThread()
        assertSeal()
        val d = requestDelta()
        d.all = true
    }

    fun like() {
        assertThread()
        if (this.likeStatus == LikeStatus.LIKED) return // no change
        this.likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    /**
     * Keeps one delta per validation cycle. Each request counts as a local change when a main info
     * exists, so it clears isThreadCopy. Callers that mirror the main info must set the flag again
     * afterwards.
     */
    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var delta = this.delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        if (this::mainInfo.isInitialized) {
            delta.isThreadCopy = false
        }
        validateAction.reschedule()
        return delta
    }

    /**
     * Fields are copied through their setters, so each field that really changes marks the delta.
     * When the view counts differ, the views are rebuilt as copies owned by this info. Otherwise
     * each view is updated in place, by index.
     */
    fun setContent(ob: LandscapeInfo) {
        assertThread()
        if (ob.hasManifest) {
            manifest = ob.manifest
        }
        serverInfo = ob.serverInfo
        if (views.size != ob.views.size) {
            views.clear()
            for (view in ob.views) {
                val copy = view.copy(this)
                views.add(copy)
            }
        } else {
            val obViews = ob.views
            obViews.forEachIndexed { i, element ->
                views[i].setContent(element)
            }
        }
        landscapeBuilder = ob.landscapeBuilder
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        isRewardedTrial = ob.isRewardedTrial
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null path on ob does not clear a path that is already set here.
        if (ob.localPath != null) localPath = ob.localPath
        openCounter = ob.openCounter
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
        customJson = ob.customJson
    }

    /**
     * Replaces the object itself rather than its content, and requests no delta, so listeners are
     * not told.
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> this.portraitInfo = value
            2 -> this.landscapeInfo = value
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Fails when this info lives on the background thread, which is where the main info lives,
     * while TimeUtils.isSupported is true. The task is created lazily, so repeated calls return
     * the same instance.
     */
    fun syncToMainInfo(): Task2 {
        if (this.threadController == TimeUtils.getBackgroundThread() && TimeUtils.isSupported) throw IllegalStateException("Check failed.")
        // The main info is the one the collection holds for this id.
        if (!this::mainInfo.isInitialized) {
            mainInfo = checkNotNull(LandscapeInfoCollection.get(id)) { "No landscape info, id=$id" }
        }
        return this.threadInitTask
    }

    override fun toString(): String {
        var s = """
        id=$id
        localPath=$localPath
        isNew=$isNew
        isNotified=$isNotified
        isRedownloadPending=$isRedownloadPending
        isReloadPending=$isReloadPending
        isPremium=$isPremium
        isLiked=$isLiked
        filesExpirationGmt=${formatTime(filesExpirationGmt)}
        timestamp=${formatTime(timestamp)}
        serverVersionCheckTimestamp=${formatTime(serverVersionCheckTimestamp)}
        trialTimestamp=${formatTime(trialTimestamp)}
        trialDaysCounter=$trialDaysCounter
        isRewardedTrial=$isRewardedTrial
        likeStatus=$likeStatus
        openCounter=$openCounter
        landscapeBuilder=$landscapeBuilder
        """.trimIndent()
        // Guarded because reading manifest before it is set would fail on the lateinit field.
        if (hasManifest) {
            s += "\nmanifest...\n" + manifest
        }

        if (serverInfo != null) {
            s += "\nserverInfo...\n" + serverInfo
        }

        if (portraitInfo.transform != null) {
            s += "\nportraitInfo...\n${portraitInfo.toJsonString()}"
        }

        if (landscapeInfo.transform != null) {
            s += "\nlandscapeInfo...\n${landscapeInfo.toJsonString()}"
        }

        // Views are listed by index, and index 0 is the default view.
        views.forEachIndexed { i, v ->
            s += "\nview$i\n" + v
        }

        return s
    }

    companion object {
        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String): String {
            return "file://$absolutePath"
        }

        fun isNative(landscapeId: String): Boolean {
            return NativeLandscapeIds.isNative(landscapeId)
        }

        @JvmStatic
        fun normalizeId(s: String?): String? {
            if (s == null) return null
            var id = s
            val filePrefix = "file://"
            if (id.indexOf(filePrefix) == 0) {
                id = id.substring(filePrefix.length)
            }
            val assetsPrefix = "assets://"
            if (id.indexOf(assetsPrefix) == 0) {
                id = id.substring(assetsPrefix.length)
            }
            return id
        }

        const val MIME_TYPE = "application/yowindow"
        const val FILE_EXTENSION = "yla"
        /**
         * Built from FILE_EXTENSION, and MANIFEST_FILE_NAME is built from its extension in the
         * same way, so the two stay in step.
         */
        const val FILE_NAME_SUFFIX = ".$FILE_EXTENSION"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MANIFEST_FILE_NAME = "landscape.$MANIFEST_FILE_EXTENTION"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"
    }
}
