package app.banner.list

import app.content.ContentItem

/**
 * Drawable resource of a location card's icon type; 0 for none.
 */
object IconMapper {
    @JvmStatic
    fun iconResource(type: ContentItem.IconType): Int {
        return when (type) {
            ContentItem.IconType.NONE -> 0
        }
    }
}
