/*
 * Function object that returns a new create_landscape category item on each invoke.
 */
package app.organizer

internal object CreateLandscapeProvider:() -> CategoryViewItem {

    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("create_landscape", "Create landscape from your photo")
    }
}
