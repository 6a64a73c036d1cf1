/*
 * Function object that returns a new current category item with an empty title.
 */
package app.organizer

internal object CurrentLandscapeProvider:() -> CategoryViewItem {

    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("current", "")
    }
}
