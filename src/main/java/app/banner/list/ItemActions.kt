/*
 * Collects list UI events in four DeferredQueues that ContentViewHolder fills through the on*
 * methods, and clear empties all of them.
 */
package app.banner.list

import android.view.View
import app.content.ContentItem
import app.holder.DeferredQueue

class ItemActions {
    @JvmField
    val pressEvents: DeferredQueue<PressEvent> = DeferredQueue()
    @JvmField
    val iconClicks: DeferredQueue<ListItem> = DeferredQueue()
    @JvmField
    val actionClicks: DeferredQueue<ListItem> = DeferredQueue()
    @JvmField
    val itemClicks: DeferredQueue<ListItem> = DeferredQueue()


    /**
     * Discards every event that is still pending in the four queues.
     */
    fun clear() {
        iconClicks.clear()
        actionClicks.clear()
        pressEvents.clear()
        itemClicks.clear()
    }

    /**
     * Fed by a tap on the whole row, while onActionClick is fed by the action button.
     */
    fun onItemClick(item: ContentItem) {
        itemClicks.add(item)
    }

    fun onIconClick(item: ContentItem) {
        this.iconClicks.add(item)
    }

    fun onActionClick(item: ContentItem) {
        this.actionClicks.add(item)
    }

    /**
     * Wraps the tapped view together with its item in a PressEvent.
     */
    fun onPress(view: View, item: ContentItem) {
        this.pressEvents.add(PressEvent(view, item))
    }
}
