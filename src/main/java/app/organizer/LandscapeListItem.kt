/*
 * Wraps a LandscapeViewItem as a Result and exposes the wrapped item's category. createSelectable
 * builds an item with loading false and done true. createHighlighted builds the opposite: loading
 * true and done false. Both factories pass the code and item through unchanged.
 */
package app.organizer

import common.Result

class LandscapeListItem(
    code: Int,
    item: LandscapeViewItem,
    loading: Boolean,
    done: Boolean
) : Result<LandscapeViewItem>(code, item, loading, done) {

    /**
     * Reads the category from the wrapped value.
     */
    fun getCategoryId(): String = value.category

    companion object {
        fun createSelectable(
            code: Int,
            item: LandscapeViewItem
        ): LandscapeListItem {
            val result = LandscapeListItem(
                code = code,
                item = item,
                loading = false,
                done = true
            )

            result.done = true
            return result
        }

        fun createHighlighted(
            code: Int,
            item: LandscapeViewItem
        ): LandscapeListItem {
            val result = LandscapeListItem(
                code = code,
                item = item,
                loading = true,
                done = false
            )

            result.loading = true
            return result
        }
    }
}
