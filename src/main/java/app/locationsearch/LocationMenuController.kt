/*
 * Shows a popup menu of four location actions anchored to a view, and turns each clicked entry
 * into an index from 0 to 3 that it queues on selectedItem. show builds the menu, hides the
 * entries whose index is not in the given list, and keeps the popup helper until the menu is
 * dismissed. onDismiss clears the queue and the state, then fires the dismiss signal that callers
 * subscribe to through getDismissEvent.
 */
package app.locationsearch

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.debug2.Localizer
import app.holder.DeferredQueue
import app.prompt.Log2
import app.resources.DrawableIds
import app.resources.MenuIds
import app.resources.ResourceIds
import rs.lib.mp.event.Signal

class LocationMenuController {
    /**
     * This is non-null only while a menu is on screen and is reset in onDismiss.
     */
    private var popup: MenuPopupHelper? = null
    private var isShown = false
    private val dismissEvent = Signal<Any>()
    @JvmField
    val selectedItem = DeferredQueue<Int>()

    /**
     * Maps a clicked entry's resource id to the index that show's itemIds uses; for example, the
     * delete entry gives 1. Any other id throws.
     */
    private fun menuItemToIndex(item: Int): Int {
        return when(item) {
            ResourceIds.CHANGE_ITEM -> 0
            ResourceIds.DELETE_ITEM -> 1
            ResourceIds.PROPERTIES_ITEM -> 2
            ResourceIds.SET_HOME_ITEM -> 3
            else -> throw IllegalArgumentException("Invalid arg $item")
        }
    }

    /**
     * Returning true marks the click as handled.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        val index = menuItemToIndex(item.itemId)
        selectedItem.enqueue(index)
        return true
    }

    private fun onDismiss() {
        Log2.debug("LocationMenuController", "onDismiss")
        // Indexes still pending are dropped before the dismiss signal reaches its listeners.
        selectedItem.clear()
        isShown = false
        popup = null
        dismissEvent.dispatch()
    }

    @SuppressLint("RestrictedApi")
    fun dismiss() {
        this.popup?.dismiss()
    }

    fun clearSelection() {
        selectedItem.clear()
    }

    fun getDismissEvent(): Signal<Any> {
        return dismissEvent
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, itemIds: List<Int>) {
        // While a popup is held, a repeated call returns without showing a second menu.
        if (popup != null) return
        if (isShown) throw IllegalStateException("Already shown")
        val popup = PopupMenu(activity, anchor)
        popup.inflate(MenuIds.LOCATION_MENU)
        val menu = popup.menu
        // Entries are read by position, so the menu resource must list change, delete, properties
        // and set home in that order, matching menuItemToIndex.
        val changeItem = menu.getItem(0)
        changeItem.setTitle(Localizer.translate("Change"))
        // For example, itemIds of [0, 2] leaves only the change and properties entries visible.
        changeItem.setVisible(itemIds.contains(0))
        changeItem.setIcon(ContextCompat.getDrawable(activity, DrawableIds.CHANGE))
        val deleteItem = menu.getItem(1)
        deleteItem.setTitle(Localizer.translate("Delete"))
        deleteItem.setVisible(itemIds.contains(1))
        deleteItem.setIcon(ContextCompat.getDrawable(activity, DrawableIds.DELETE))
        val propertiesItem = menu.getItem(2)
        propertiesItem.setTitle(Localizer.translate("Properties"))
        propertiesItem.setVisible(itemIds.contains(2))
        propertiesItem.setIcon(ContextCompat.getDrawable(activity, DrawableIds.PROPERTIES))
        val homeItem = menu.getItem(3)
        homeItem.setTitle(Localizer.translate("Set as Home"))
        homeItem.setVisible(itemIds.contains(3))
        homeItem.setIcon(ContextCompat.getDrawable(activity, DrawableIds.SET_HOME))
        popup.setOnMenuItemClickListener { i -> onMenuItemClick(i) }
        // The menu is shown through MenuPopupHelper instead of PopupMenu.show so that
        // setForceShowIcon can make the icons appear.
        val menuHelper = MenuPopupHelper(
                activity,
                popup.menu as MenuBuilder,
                anchor
        )
        menuHelper.setForceShowIcon(true)
        // The dismiss listener is the only place where popup and isShown are reset, so show can
        // run again after this.
        menuHelper.setOnDismissListener { onDismiss() }
        menuHelper.show()
        // The helper is stored after it is shown, so dismiss has something to close.
        this.popup = menuHelper
        isShown = true
    }
}
