/*
 * Builds a placeholder LandscapeViewItem marked as a stub.
 */
package app.organizer

fun createStubItem(
    category: String,
    id: String
):LandscapeViewItem {
    val stub = LandscapeViewItem(category, id)
    stub.isStub = true
    return stub
}
