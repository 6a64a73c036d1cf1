package app.media

import app.organizer.LandscapeViewItem
import items.FileLandscapeRepository
import rs.lib.mp.file.LocalDirectory
import storage2.PicassoCache
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailRemover {
    // Deletes the item's local thumbnail file and drops it from the image cache.
    fun deleteItemThumbnail(item: LandscapeViewItem) {
        // A null thumbnail URL throws IllegalStateException here rather than deleting nothing.
        val url = checkNotNull(item.thumbnailUrl)
        // Strips the scheme so the path names a local file.
        val file = LocalDirectory(url.replace("file://", ""))
        file.delete()
        // Invalidated after deleting so the cache cannot serve the removed image.
        PicassoCache.invalidateFile(file)
    }

    // Deletes the landscape's thumbnail file and drops it from the image cache.
    fun deleteLandscapeThumbnail(info: LandscapeInfo) {
        val file = FileLandscapeRepository.getLandscapeDir(info)
        file.delete()
        PicassoCache.invalidateFile(file)
    }

}
