/*
 * Holds a header view that bindHeader() leaves unchanged.
 */
package app.card.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ServerInfoHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindHeader() {

    }
}
