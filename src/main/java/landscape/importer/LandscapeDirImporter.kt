/*
 * Finds landscape .yla files under a document tree picked by the user and moves them into the
 * app's own landscape storage. importLandscapes first walks the tree breadth first, from a queue
 * seeded with the root, until it meets a folder that is either the storage's YOWINDOW dir or
 * carries one of two recognised names. It gathers ImportItems from that folder's subfolders
 * through collectImportFiles. It then copies each gathered file into the dir named by the item's
 * targetDir and deletes the source. The cancelled flag, set by cancel(), is checked before each
 * child entry and before each file copy.
 */
package landscape.importer

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.compat.DocumentCompat
import app.compat.IoUtils
import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import app.services.AppServices
import rs.lib.mp.file.Streams
import storage2.LandscapeStorage
import java.io.IOException
import java.util.LinkedList

class LandscapeDirImporter {
    private var cancelled = false

    /**
     * Adds every .yla file of the subfolder dirName to list, each with MY as target; returns false
     * when that subfolder is missing or holds no .yla files, which tells the caller to keep
     * searching.
     */
    private fun collectImportFiles(parent: DocumentFile, dirName: String, list: MutableList<ImportItem>): Boolean {
        val dir = DocumentCompat.findDirectory(parent, dirName) ?: return false
        val files = DocumentCompat.listFilesWithExtension(dir, "yla")
        for (file in files) {
            list.add(ImportItem(file, LandscapeStorage.DirType.MY.label))
        }
        return files.isNotEmpty()
    }

    fun cancel() {
        Logger.log("LandscapeDirImportHelper", "cancel")
        cancelled = true
    }

    fun importLandscapes(uri: String): List<ImportItem> {
        // Once cancel() has run the flag is never cleared, so this call and every later call
        // return an empty list.
        if (cancelled) return emptyList()
        cancelled = false
        val landscapeStorage = AppServices.landscapeStorage
        val copied = mutableListOf<ImportItem>()
        val context = AppHolder.instance.context
        // A uri that does not give a tree yields no items, as does a storage that cannot provide
        // its YOWINDOW dir below.
        val root = DocumentFile.fromTreeUri(context, Uri.parse(uri)) ?: return emptyList<ImportItem>()
        val list = LinkedList<DocumentFile>()
        list.add(root)

        var yowindowDirHandled = false
        val yowindowDir = landscapeStorage.getOrInitDir(LandscapeStorage.DirType.YOWINDOW) ?: return emptyList<ImportItem>()

        // count iterations for logging
        var i = 0
        // pop() takes from the front and addLast appends, so folders are visited level by level; i
        // counts how many folders were listed.
        while (list.isNotEmpty()) {
            if (yowindowDirHandled) break
            i++
            val dirItems = list.pop().listFiles()
            for (childItem in dirItems) {
                if (cancelled) return emptyList()
                if (childItem.isFile) continue
                // The storage's own YOWINDOW dir, matched by uri, is only searched in its
                // landscape subfolder; if that is empty the dir is neither descended nor searched
                // again.
                if (yowindowDir.uri == childItem.uri) {
                    val handled = collectImportFiles(childItem, "landscape", copied)
                    if (handled) {
                        // yowindow dir was handled
                        yowindowDirHandled = true
                        break
                    }
                } else if (childItem.name == LandscapeStorage.DirType.YOWINDOW.label || childItem.name == "YoWindowWeather") {
                    Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir ${childItem.uri}")
                    val found = collectImportFiles(childItem, "landscape", copied)
                    val foundImported =
                        collectImportFiles(childItem, LandscapeStorage.DirType.MY.label, copied)
                    if (found || foundImported) {
                        // yowindow dir was handled
                        yowindowDirHandled = true
                        // This break leaves the child loop and the check at the top of the while
                        // loop ends the search, so only the first handled folder contributes.
                        break
                    }
                } else {
                    // continue descending this dir
                    list.addLast(childItem)
                }
            }
        }
        Logger.debug("LandscapeDirImportHelper", "importLandscapesFromUri: examined $i dirs")
        Logger.log("LandscapeDirImportHelper", "importLandscapesFromUri: found ${copied.size} files")
        // copy the found files into their target dirs and delete the originals
        val copied2 = mutableListOf<ImportItem>()
        for (item in copied) {
            if (cancelled) return emptyList()
            // A missing target dir stops the whole copy loop, not just this item, and the items
            // already copied are still returned.
            val myDir = landscapeStorage.getOrInitDir(LandscapeStorage.fromValue(item.targetDir)) ?: break
            var fileName = item.file.name
            val destFile = DocumentCompat.findFile(myDir, fileName)
            // On a name clash the timestamp keeps both files, e.g. sunset.yla becomes
            // sunset_<millis>.yla.
            if (destFile != null) {
                fileName = fileName?.let { it.replace(".yla", "") }.toString() + "_" + System.currentTimeMillis() + ".yla"
            }
            Logger.debug("LandscapeDirImportHelper", "importLandscapesFromUri: importing ${item.file.uri}")

            if (fileName == null) {
                CrashReporter.recordException(RuntimeException("Importing landscape error: fileName null"))
                continue
            }
            val targetFile = myDir.createFile("application/yowindow", fileName)
            if (targetFile == null) {
                CrashReporter.recordException(RuntimeException("Importing landscape error: file null"))
                continue
            }
            var error: Throwable? = null
            try {
                // A stream that cannot be opened skips the item without logging; that item is
                // neither returned nor deleted.
                val fos = context.contentResolver.openOutputStream(targetFile.uri, "w")
                if (fos == null) {
                    continue
                }
                val fis = context.contentResolver.openInputStream(item.file.uri)
                if (fis == null) {
                    continue
                }
                Streams.copyStream(fis, fos)
                IoUtils.closeSilently(fos)
                // The source is deleted only after the copy finished, so a failed copy leaves the
                // original in place; an IOException from any step is logged and the loop goes on.
                copied2.add(item)
                item.file.delete()
            } catch (e: IOException) {
                error = e
            }
            if (error != null) {
                Logger.logException(error)
            }
        }

        Logger.debug("LandscapeDirImportHelper", "importLandscapesFromUri: copied ${copied2.size} files")
        return copied2
    }

    /**
     * targetDir holds a LandscapeStorage.DirType label, which the copy phase turns back into a dir
     * through fromValue.
     */
    class ImportItem(val file: DocumentFile, val targetDir: String)
}
