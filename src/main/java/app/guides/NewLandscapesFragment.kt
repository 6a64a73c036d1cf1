/*
 * Builds the dialog's list in code rather than from a layout: a vertical LinearLayout inside a
 * ScrollView. A new view subscribes to the view model's groupItems and asks it to refresh, and
 * each emitted category list rebuilds every row. The subscription and the list reference go with
 * the view, so later events do nothing.
 */
package app.guides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.organizer.CategoryViewItem
import rs.lib.mp.event.EventListener

/**
 * The list inside the new landscapes dialog (new_landscapes_dialog_layout): the categories of its
 * [LandscapesViewModel], each with its new landscapes; tapping one hands it to the view model's
 * newLandscapeItem, which the new landscapes guide listens to.
 */
class NewLandscapesFragment : Fragment() {
    private lateinit var viewModel: LandscapesViewModel
    private var list: LinearLayout? = null
    private val itemsListener = EventListener<List<CategoryViewItem>?> { showItems(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so it lives on across view recreation.
        viewModel = ViewModelProviders.of(this).get(LandscapesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        this.list = list
        val scroll = ScrollView(inflater.context)
        scroll.addView(list)
        // Listening starts before refreshItems, so the refreshed list is not missed.
        viewModel.groupItems.add(itemsListener)
        viewModel.refreshItems()
        return scroll
    }

    override fun onDestroyView() {
        // This pairs with the add in onCreateView, so recreated views don't stack listeners.
        viewModel.groupItems.remove(itemsListener)
        list = null
        super.onDestroyView()
    }

    private fun showItems(categories: List<CategoryViewItem>?) {
        // A null list means the view is gone. A null categories list still empties the list,
        // because the return comes after removeAllViews.
        val list = list ?: return
        list.removeAllViews()
        for (category in categories ?: return) {
            val header = TextView(list.context)
            header.text = category.title
            header.textSize = 16f
            list.addView(header)
            for (item in category.items) {
                val row = TextView(list.context)
                // A row without a title shows the landscape id.
                row.text = item.title ?: item.landscapeId
                row.setPadding(24, 12, 24, 12)
                row.setOnClickListener { viewModel.emitNewItem(item) }
                list.addView(row)
            }
        }
    }
}
