package menu

import android.content.Context
import android.widget.ArrayAdapter

/**
 * A list of menu items: each row shows an item's title in the given text view; a click reads the
 * item's id.
 */
class SimpleMenuAdapter(context: Context, resource: Int, textViewResourceId: Int, items: Array<Item>) :
    ArrayAdapter<SimpleMenuAdapter.Item>(context, resource, textViewResourceId, items) {

    class Item(val title: String, val id: String) {
        override fun toString(): String = title
    }
}
