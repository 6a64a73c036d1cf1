/*
 * Renders the header of each browse row as an inflated label holding the row's header name, and
 * dims every header that is not selected. Header views start at half opacity and brighten as the
 * row's select level rises.
 */
package tv.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.Presenter
import yo.app.R

internal class CategoryPresenter : RowHeaderPresenter() {
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val itemView = viewHolder?.view ?: return
        val label = itemView.findViewById<TextView>(R.id.title)
        // Items bound here must be ListRow instances, and the cast throws for any other item.
        val w = item as ListRow
        label.text = w.headerItem.name
    }

    override fun onSelectLevelChanged(viewHolder: RowHeaderPresenter.ViewHolder?) {
        if (viewHolder == null) {
            return
        }
        val view = viewHolder.view
        // Linear blend: level 0 gives 0.5, level 1 gives 1.0, and level 0.4 gives 0.5 + 0.5 * 0.4
        // = 0.7.
        view.alpha = dimAlpha + (1f - dimAlpha) * viewHolder.selectLevel
    }

    override fun onCreateViewHolder(group: ViewGroup?): RowHeaderPresenter.ViewHolder {
        val inflater = checkNotNull(group?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, group, false)
        view.alpha = dimAlpha
        view.isFocusable = true
        return RowHeaderPresenter.ViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

    private val dimAlpha = 0.5f

}
