/*
 * Supplies the "random" category, which holds one placeholder item. The item's thumbnail follows
 * the random controller's current landscape, or its next one once the current has expired.
 */
package app.filter

import app.debug2.Localizer
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Shows the 'Random' category with a single item.
 */
class RandomLandscapeRepository : LandscapeFilter {
    private var enabled = false

    override fun filter(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("random", Localizer.translate("Random"))
        // The enabled flag only marks the category as new.
        if (enabled) category.isNew = true

        val item = LandscapeViewItem("random", "#random")
        item.thumbnailUrl = getCurrentThumbnailUrl()
        category.items = arrayListOf(item)
        // Returns a new list; the caller's list is left unchanged.
        return list + category
    }

    fun getCurrentLandscapeId(): String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller.nextId
        // The next id is used only when the current one has expired and a next id exists.
        // Otherwise the current id is returned, which may be null.
        return if (controller.isCurrentExpired && nextId != null) nextId else currentId
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun updateCategoryThumbnail(category: CategoryViewItem) {
        // The category must already hold at least one item, as filter builds it.
        category.items[0].thumbnailUrl = this.getCurrentThumbnailUrl()
    }

    private fun getCurrentThumbnailUrl(): String? {
        // A missing id yields no thumbnail.
        val landscapeId = getCurrentLandscapeId() ?: return null
        return LandscapeServer.resolvePhotoThumbnailUrl(
            LandscapeServer.getShortId(landscapeId)
        )
    }
}
