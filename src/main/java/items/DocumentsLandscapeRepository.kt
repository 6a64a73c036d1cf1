/*
 * Lists the landscape documents in one storage directory, chosen by category, and loads each
 * landscape's info on demand. getItems lists the files, builds stub view items sorted newest
 * first, and keeps them in items together with their DocumentFile. loadViewItemInfoAsync then
 * starts one task per landscape id; the task finds the stored entry, reads its info and passes a
 * filled item to the callback. getItems must have run first, or the lookup finds nothing and the
 * callback is skipped. Deleting works from the item's info id alone, in the companion.
 */
package items

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.core.AppHolder
import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.organizer.LandscapeViewItem
import app.prompt.SystemContext
import app.services.AppServices
import app.util.GeoUtils
import landscape.cover.LandscapeInfoReader
import rs.lib.mp.event.Event2
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import storage2.LandscapeStorage
import stream.StreamOpener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class DocumentsLandscapeRepository(private val category: String): ItemSource() {
    private val logTag = "DocumentsLandscapeRepository::" + category
    private var visible = false
    /**
     * resolveCategory throws for any category other than "recent" or "author", so construction
     * fails for those.
     */
    private var categoryDir = resolveCategory()
    private var items = listOf<LandscapeEntry>()
    /**
     * Keyed by landscape id while a load runs; each entry is removed when its task finishes.
     */
    private val pendingLoads = LinkedHashMap<String, Task2>()
    private var loaded: Boolean = false

    /**
     * The result is true when storage access exists.
     */
    override fun hasStorageAccess(): Boolean {
        return AppServices.landscapeStorage.hasStorageAccess()
    }

    override fun supports(landscapeId: String): Boolean {
        val storage = AppServices.landscapeStorage
        if (!storage.hasStorageAccess()) return false
        // A landscape id here is a document uri string; it is supported when it lies inside this
        // category's directory.
        return storage.isInsideDir(landscapeId, resolveCategory())
    }

    override fun getItems(): List<LandscapeViewItem> {
        GeoUtils.assertNotWorkerThread()
        val startTime = TimeUtils.currentTimeMillis()
        val storage = AppServices.landscapeStorage
        if (!storage.hasStorageAccess()) return emptyList()
        // The storage may give no directory, in which case the list is empty.
        val dir = storage.getOrInitDir(categoryDir) ?: return emptyList()
        val fileList = dir.listFiles()
        Logger.log(logTag, "loadInfoAndViewItems: getting files finished in ${TimeUtils.currentTimeMillis() - startTime} ms")
        val entries = fileList.map { file ->
            val landscapeId = file.uri.toString()
            val item = LandscapeViewItem(category, landscapeId)
            item.timestamp = file.lastModified()
            // Items start as stubs without info; loadLandscapeItem builds the complete item.
            item.isStub = true
            item.isFeatured = true
            LandscapeEntry(item, file)
        }
        Logger.log(logTag, "loadInfoAndViewItems: created items in ${TimeUtils.currentTimeMillis() - startTime} ms")
        // Sorted newest first: timestamps 100 and 200 give the 200 entry first.
        val sorted = entries.sortedWith(java.util.Comparator { a, b -> compareByDateDesc(a, b) })
        val viewItems = sorted.map { it.item }
        // The whole entry list is replaced, and later loads look items up in this new list.
        items = sorted
        Logger.log(logTag, "loadInfoAndViewItems: finished in ${TimeUtils.currentTimeMillis() - startTime} ms")
        return viewItems
    }

    override fun loadViewItemInfoAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        Logger.log(logTag, "loadViewItemInfoAsync: " + item.landscapeId)
        // A repeated request for an id that is still loading is dropped, and its callback is never
        // called.
        if (pendingLoads.containsKey(item.landscapeId)) return

        val task = object : ResultTask<LandscapeViewItem>() {
            private var result: LandscapeViewItem? = null
            override fun getResult(): LandscapeViewItem? {
                return result
            }

            fun setResult(value: LandscapeViewItem?) {
                result = value
            }

            override fun doRun() {
                setResult(loadLandscapeItem(item))
            }
        }
        pendingLoads.put(item.landscapeId, task)
        // Removing the pending entry first lets a later request load the same id again; the
        // callback runs only for a non-null result.
        task.onFinishSignal.add {  c : Event2->
            pendingLoads.remove(item.landscapeId)
            task.getResult()?.let(callback)
        }
        task.start()
    }

    private fun loadLandscapeItem(item: LandscapeViewItem): LandscapeViewItem? {
        GeoUtils.assertNotWorkerThread()
        // Null when the id is not among the entries from the last getItems call.
        val entry = items.firstOrNull { it.item.landscapeId == item.landscapeId } ?: return null
        val file = entry.file
        val context = SystemContext.getInstance().context
        val opener = StreamOpener(context)
        val uri = file.uri
        // Null when no info can be read from the document.
        val info = LandscapeInfoReader().readInfo(opener, uri) ?: return null
        registerInfo(info)
        val result = LandscapeViewItem(category, uri.toString())
        result.landscapeInfo = info
        result.timestamp = file.lastModified()
        // The thumbnail points at the directory that FileLandscapeRepository resolves for this
        // info.
        result.thumbnailUrl = "file://" + FileLandscapeRepository.getLandscapeDir(info).absolutePath
        var title: String? = null
        val rawName = file.name
        if (rawName != null) {
            // Drops the four-character ".yla" suffix, so "Sea.yla" becomes "Sea"; other names stay
            // as they are.
            title = if (rawName.endsWith(".yla")) {
                rawName.substring(0, rawName.length - 4)
            } else {
                rawName
            }
        }
        result.title = title
        // Debug builds append markers for auto-masked sky and for manifests that do not want sky.
        if (BuildConfig.isDebug && info.defaultView.manifest.wasSkyAutoMasked) {
            result.title = result.title + " (auto)"
        }
        if (BuildConfig.isDebug && !info.defaultView.manifest.wantSky) {
            result.title = result.title + " (nosky)"
        }
        result.supportsActionMode = true
        return result
    }

    // Adds the info to the shared collection, or refreshes the manifest of an already known one
    private fun registerInfo(info: LandscapeInfo) {
        // The update is posted, so the collection changes after this method returns; a null info
        // id makes the posted block throw.
        TimeUtils.getBackgroundThread().post {
            val id = info.id ?: throw IllegalStateException("Required value was null.")
            val existingInfo: LandscapeInfo? = LandscapeInfoCollection.get(id)
            if (existingInfo == null) {
                LandscapeInfoCollection.put(info)
                return@post
            }
            // The known instance is kept and only its manifest is refreshed, so code already
            // holding it sees the new manifest.
            existingInfo.manifest = info.manifest
        }
    }

    fun setVisibleFlag(visible: Boolean) {
        this.visible = visible
    }

    fun setLoadedFlag(loaded: Boolean) {
        this.loaded = loaded
    }

    private fun resolveCategory(): LandscapeStorage.DirType {
        return when(category) {
            "recent" -> LandscapeStorage.DirType.IMPORTED
            "author" -> LandscapeStorage.DirType.MY
            else -> throw Error("NOT supported " + category)
        }

    }

    private inner class LandscapeEntry(
        val item: LandscapeViewItem,
        val file: DocumentFile
    )

    override fun deleteItem(landscapeItem: LandscapeViewItem): Boolean {
        return deleteItemFiles(landscapeItem)
    }

    companion object {
        /**
         * A landscape kept in a storage document can be deleted when the document can be written.
         */
        fun canDelete(item: LandscapeViewItem): Boolean {
            // False when the item has no info or the info has no id.
            val uri = Uri.parse(item.landscapeInfo?.id ?: return false)
            return DocumentFile.fromSingleUri(AppHolder.instance.context, uri)?.canWrite() == true
        }

        fun deleteItemFiles(landscapeItem: LandscapeViewItem): Boolean {
            // Throws for items without info, so only loaded items can be deleted.
            val info = landscapeItem.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val uriId = info.id
            val uri = Uri.parse(uriId)
            val context: Context = AppHolder.instance.context
            val file: DocumentFile = DocumentFile.fromSingleUri(context, uri) ?: return false
            val yes = file.delete()
            // On success the landscape is also removed from the model's repository by landscape
            // id; only failures reach the log below.
            if (yes) {
                YoModel.landscapeRepo.removeLandscape(landscapeItem.landscapeId)
                return true
            }
            Logger.info("landscape deleted yes=" + yes + ", " + uri)
            return false
        }
        
        private fun compareByDateDesc(a: LandscapeEntry, b: LandscapeEntry): Int {
            val ta = a.item.timestamp
            val tb = b.item.timestamp
            return when {
                // A later timestamp compares as smaller, so it sorts earlier.
                ta < tb -> 1
                ta == tb -> 0
                else -> -1
            }
        }
    }
}
