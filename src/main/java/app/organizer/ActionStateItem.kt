/*
 * As a data class, its equality covers id, title and showAsAction.
 */
package app.organizer

data class ActionStateItem(
    var id: Int,
    var title: String,
    var showAsAction: Boolean
)
