package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Leaves a margin below the last item of a list, so it can scroll clear of the screen's bottom.
 */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.getDimensionPixelSize(R.dimen.double_content_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position == state.itemCount - 1) {
            outRect.bottom = padding
        }
    }
}
