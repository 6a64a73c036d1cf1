package app.resources

import app.R

/**
 * Menu item ids of the location popup menu.
 */
object ResourceIds {
    val CHANGE_ITEM = R.id.change_item
    val DELETE_ITEM = R.id.delete_item
    val PROPERTIES_ITEM = R.id.properties_item
    val SET_HOME_ITEM = R.id.set_home_item
    val title = R.id.title
    val summary = R.id.summary
    val list = R.id.list
}

object MenuIds {
    val LOCATION_MENU = R.menu.location_menu
}

/**
 * Icons of the location popup menu's items.
 */
object DrawableIds {
    val CHANGE = R.drawable.ic_location_change
    val DELETE = R.drawable.ic_location_delete
    val PROPERTIES = R.drawable.ic_location_properties
    val SET_HOME = R.drawable.ic_location_set_home
}
