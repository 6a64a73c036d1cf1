package app.control

/**
 * Clicks on a category's action buttons: restore user landscapes, add a landscape.
 */
interface CategoryActionsCallback {
    fun onRestore()
    fun onAdd()
}
