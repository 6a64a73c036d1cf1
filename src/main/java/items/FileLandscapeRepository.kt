/*
 * Lists the landscape directories of one category as stub view items, newest first, and later
 * fills each item in from the manifest stored inside its archive. getItems must run before
 * loadViewItemInfoAsync, because loadItemInfo looks items up in the entries list that getItems
 * replaces; an id missing from that list loads as null and gets no callback. For the "author"
 * category, getItems first moves legacy .yla files through LandscapeMigrationHelper and posts a
 * reference update for the moved paths. The tasks map, keyed by landscape id, keeps one load
 * running per id. The companion maps numeric directory kinds to paths and builds and deletes
 * items.
 */
package items

import app.activity2.PermissionType
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.filter.LandscapeReferenceUpdater
import app.organizer.LandscapeViewItem
import app.services.AppServices
import app.core.ThreadUtils
import photo.LandscapeFileStorage
import rs.lib.mp.file.AppStorage
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.ZipFileUtils
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class FileLandscapeRepository(myCategory: String) : ItemSource() {
    /**
     * Pairs a view item with the directory it was listed from; loadItemInfo reads the archive at
     * this directory's path.
     */
    private class LandscapeEntry(
        val item: LandscapeViewItem,
        val file: LocalDirectory
    )
    private var isLocal = false
    /**
     * When true, loaded items show their title if it is non-empty; set through setEditable.
     */
    private var isEditable = false
    private val category: String
    private val logTag: String
    /**
     * Replaced on each successful getItems call and searched by landscape id in loadItemInfo, so
     * only items from the latest listing can be loaded.
     */
    private val entries = ArrayList<LandscapeEntry>()
    /**
     * Holds running load tasks by landscape id; an entry is removed when its task finishes, so a
     * later request for the same id starts a new load.
     */
    private val tasks = LinkedHashMap<String, Task2>()

    init {
        category = myCategory
        logTag = "FileLandscapeRepository::$myCategory"
    }

    /**
     * Resolved on every access: "author" maps to directory kind 1 and "recent" to kind 4, and any
     * other category throws, so supports and getItems throw as well.
     */
    private val categoryDir: LocalDirectory
        get() = when (category) {
            "author" -> Companion.getDirectory(1)
            "recent" -> Companion.getDirectory(4)
            else -> throw IllegalArgumentException("Unexpected category $category")
        }


    // Newest entries first
    private fun compareByDateDesc(
        o1: LandscapeEntry,
        o2: LandscapeEntry
    ): Int {
        val d1 = o1.item.timestamp
        val d2 = o2.item.timestamp
        // Returns 1 when o1 is older, so sortWith puts larger timestamps first: timestamps 5 and 9
        // compare as 1, which places 9 before 5.
        if (d1 < d2) {
            return 1
        }
        if (d1 == d2) {
            return 0
        }
        return -1
    }

    /**
     * Builds the full item step by step: find the listed entry, read landscape.ywlj from the
     * archive at its path, parse it into a sealed manifest, and return null at the first step that
     * fails.
     */
    private fun loadItemInfo(item: LandscapeViewItem): LandscapeViewItem? {
        ThreadUtils.assertNotWorkerThread()
        val entry = entries.firstOrNull { elem -> elem.item.landscapeId == item.landscapeId } ?: return null
        val dir = entry.file
        val data = ZipFileUtils.readZipEntryText(dir.absolutePath, "landscape.ywlj") ?: return null

        val manifestJson = JsonHelpers.tryParseObject(data)
        // Text that cannot be parsed leaves the manifest as newly built, and the hasManifest check
        // below decides whether loading stops.
        val manifest = LandscapeManifest()
        if (manifestJson != null) {
            manifest.readJson(manifestJson)
            manifest.seal()
        }
        val landscapeInfo = LandscapeInfo(item.landscapeId)
        landscapeInfo.manifest = manifest
        if (!landscapeInfo.hasManifest) {
            Logger.severe("loadItems: ERROR manifest not loaded " + dir.absolutePath)
            return null
        }
        // Registration is posted to the background thread, so the shared collection may not hold
        // this info yet when the item is returned.
        registerInfo(landscapeInfo)
        val result = LandscapeViewItem(item.category, item.landscapeId)
        result.landscapeInfo = landscapeInfo
        result.timestamp = dir.lastModified()
        // The thumbnail points into the thumbnails directory (kind 3), not at the listed
        // directory.
        result.thumbnailUrl = "file://${Companion.getLandscapeDir(landscapeInfo).absolutePath}"

        var title = dir.name
        // Strips the suffix, so "Lake.yla" becomes "Lake"; other names stay unchanged.
        if (title.endsWith(".yla")) {
            title = title.substring(0, title.length - 4)
        }
        result.title = title
        result.showTitle = isEditable && title?.isNotEmpty() == true
        result.supportsActionMode = true
        return result
    }

    /**
     * Runs on the background thread: a new id is put into the collection, while an existing entry
     * keeps its object and only takes the new manifest. A null id throws on that thread, not in
     * the caller.
     */
    private fun registerInfo(info: LandscapeInfo) {
        TimeUtils.getBackgroundThread().post {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val infoInCollection = LandscapeInfoCollection.get(id)
            if (infoInCollection == null) {
                LandscapeInfoCollection.put(info)
                return@post
            }
            infoInCollection.manifest = info.manifest
        }

    }

    override fun supports(landscapeId: String): Boolean {
        // An id belongs to this source when it is a file URL under this category's directory.
        return landscapeId.startsWith("file://" + categoryDir.absolutePath)
    }

    override fun deleteItem(landscapeItem: LandscapeViewItem): Boolean {
        return Companion.deleteLandscape(landscapeItem)
    }

    override fun hasStorageAccess(): Boolean = AppServices.permissionChecker.hasPermission(PermissionType.STORAGE)

    /**
     * Migration runs before the listing, so files moved into the author directory show up in this
     * same listing; a failed migration is reported, but listing still goes on.
     */
    override fun getItems(): List<LandscapeViewItem> {
        val helper = LandscapeMigrationHelper()
        // The legacy check runs for every category, but only "author" migrates.
        val hasFiles = helper.hasLegacyLandscapes()
        if (hasFiles && category == "author") {
            Logger.log("FileLandscapeRepository", "loadInfoAndViewItems: performing migration")
            val result = helper.migrate()
            Logger.log("FileLandscapeRepository", "loadInfoAndViewItems: finished ok=$result")
            if (!result) {
                CrashReporter.report(IllegalStateException("Landscape migration failed"))
            }
            val migrated = helper.migrated
            if (migrated.isNotEmpty()) {
                // The old-to-new file URL pairs are updated on the background thread, after this
                // method may already have returned.
                TimeUtils.getBackgroundThread().post {
                    LandscapeReferenceUpdater.updateLandscapeReferences(migrated)
                }
            }
        }
        val list = ArrayList<LandscapeEntry>()
        // A directory that cannot be listed returns an empty list and leaves the entries from the
        // previous call in place.
        val dirs = categoryDir.listFiles() ?: return emptyList()
        for (dir in dirs) {
            val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(dir.absolutePath)
            val item = LandscapeViewItem(category, id)
            item.timestamp = dir.lastModified()
            // Each item starts as a stub that holds only its id and timestamp;
            // loadViewItemInfoAsync fills in the rest.
            item.isStub = true
            item.isFeatured = true
            list.add(LandscapeEntry(item, dir))
        }
        list.sortWith(Comparator { o1, o2 -> compareByDateDesc(o1, o2) })

        val result = ArrayList<LandscapeViewItem>(list.size)
        for (entry in list) {
            result.add(entry.item)
        }
        // entries is swapped only after sorting, so it matches the order of the returned list.
        entries.clear()
        entries.addAll(list)
        return result
    }

    /**
     * A request for an id that is already loading is dropped and its callback never runs; only the
     * first request's callback gets the result.
     */
    override fun loadViewItemInfoAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        Logger.log(logTag, "loadViewItemInfoAsync: " + item.landscapeId)
        if (tasks.containsKey(item.landscapeId)) {
            return
        }
        val task: ResultTask<LandscapeViewItem> = object : ResultTask<LandscapeViewItem>() {
            private var result: LandscapeViewItem? = null
            override fun getResult(): LandscapeViewItem? {
                return result
            }

            fun setResult(value: LandscapeViewItem?) {
                this.result = value
            }

            public override fun doRun() {
                setResult(loadItemInfo(item))
            }
        }
        tasks[item.landscapeId] = task

        // On finish the id is freed before the callback runs, and a null result (unknown id,
        // missing archive entry or missing manifest) skips the callback.
        task.onFinishSignal.add {
            tasks.remove(item.landscapeId)

            val result = task.getResult()
            if (result != null) {
                callback(result)
            }
        }
        task.start()
    }

    fun setLocal(b1: Boolean) {
        this.isLocal = b1
    }

    fun setEditable(c1: Boolean) {
        this.isEditable = c1
    }

    companion object {
        /**
         * Kinds are 1 for author, 3 for thumbnails and 4 for imported (recent) landscapes; any
         * other kind throws in getPath.
         */
        fun getDirectory(i: Int): LocalDirectory {
            val path = getPath(i)
            return LocalDirectory(path)
        }

        fun getPath(i: Int): String {
            val result: String
            when (i) {
                1 -> {
                    result = AppStorage.externalStorageDir + LocalDirectory.separator + Disk.getStoragePath() + LocalDirectory.separator + "landscape"
                }
                3 -> {
                    result = LocalDirectory(AppStorage.filesDir, ".thumbnails").absolutePath
                }
                4 -> {
                    val storage = AppStorage
                    // Imported landscapes go under the external cache when it exists, otherwise
                    // under the app files directory.
                    val importedDir = storage.externalCacheDir ?: storage.filesDir
                    val dir = LocalDirectory(importedDir, "imported_landscapes")
                    result = dir.absolutePath
                }
                else -> throw IllegalArgumentException("Not implemented yet")
            }
            return result
        }

        /**
         * Joins the thumbnails path with a file name that LandscapeFileStorage derives per
         * landscape.
         */
        fun getLandscapeDir(landscapeInfo: LandscapeInfo): LocalDirectory {
            val path = getPath(3)
            val name: String = LandscapeFileStorage.fileNameForLandscape(landscapeInfo)
            return LocalDirectory(path, name)
        }

        /**
         * Timestamp is the current time rather than a file time. In debug builds the title gets an
         * "auto" or "nosky" suffix, and when both apply "nosky" wins because it is written last.
         */
        private fun createItem(category: String, info: LandscapeInfo): LandscapeViewItem {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val item = LandscapeViewItem(category, id)
            item.landscapeInfo = info
            item.timestamp = TimeUtils.currentTimeMillis()
            item.title = info.manifest.name
            if (BuildConfig.isDebug && info.defaultView.manifest.wasSkyAutoMasked) {
                item.title = info.manifest.name + " (" + "auto" + ")"
            }
            if (BuildConfig.isDebug && !info.defaultView.manifest.wantSky) {
                item.title = info.manifest.name + " (" + "nosky" + ")"
            }
            item.showComments = false
            item.showTitle = BuildConfig.isDebug
            return item
        }

        fun toItem(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val item = createItem(category, landscapeInfo)
            item.thumbnailUrl = "file://${getLandscapeDir(landscapeInfo).absolutePath}"
            return item
        }

        /**
         * A landscape kept in a local file can be deleted while its file stands.
         */
        fun canDelete(item: LandscapeViewItem): Boolean {
            // Items without landscape info or a local path cannot be deleted.
            val path = item.landscapeInfo?.localPath ?: return false
            return LocalDirectory(path).exists()
        }

        /**
         * Throws when the item has no local path, where canDelete returns false. On success the
         * landscape is also removed from the model repository; on failure only a log line is
         * written.
         */
        fun deleteLandscape(item: LandscapeViewItem): Boolean {
            val path = item.landscapeInfo?.localPath ?: throw IllegalStateException("Required value was null.")
            val landscapeDir = LocalDirectory(path)
            val result = landscapeDir.delete()
            if (result) {
                YoModel.landscapeRepo.removeLandscape(item.landscapeId)
                return true
            }
            Logger.info("landscape deleted yes=$result, $path")
            return false
        }
    }
}
