/*
 * Per-category options that start collapsed, disabled and at index -1.
 */
package app.organizer

class CategoryOptions(
    var categoryId: String
) {
    var isExpanded: Boolean = false
    var isEnabled: Boolean = false
    var selectedIndex: Int = -1
}
