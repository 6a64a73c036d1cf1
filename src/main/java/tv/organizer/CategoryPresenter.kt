package tv.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.c1_2
import androidx.leanback.widget.v0_2
import yo.app.R

internal class CategoryPresenter : c1_2() {
    override fun c(viewHolder: v0_2.a_2?, item: Any?) {
        val itemView = viewHolder?.a ?: return
        val label = itemView.findViewById<TextView>(R.id.title)
        // Every row placed in the rows adapter is a ListRow, so the cast holds for this presenter.
        val w = item as ListRow
        label.text = w.a().c()
    }

    override fun k(viewHolder: c1_2.a_2?) {
        if (viewHolder == null) {
            return
        }
        val view = viewHolder.a
        // Alpha runs from dimAlpha at no selection up to 1 when fully selected; with 0.5 and a
        // level of 0.5 the header shows at 0.75.
        view.alpha = dimAlpha + (1f - dimAlpha) * viewHolder.b()
    }

    override fun e(group: ViewGroup?): c1_2.a_2 {
        val inflater = checkNotNull(group?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, group, false)
        // Headers start dimmed so unselected rows match the value the selection level of zero
        // would give.
        view.alpha = dimAlpha
        view.isFocusable = true
        return c1_2.a_2(view)
    }

    override fun f(viewHolder: v0_2.a_2?) {
    }

    private val dimAlpha = 0.5f

}
