/*
 * Base holder for the station list: each subclass implements bind. Factory.create wraps a lambda
 * in the private CallbackViewHolder so simple rows need no subclass, and the lambda gets position,
 * item and view on each bind.
 */
package app.ui.weather

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.stations.ListItem

abstract class StationViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {


    abstract fun bind(position:Int, item:ListItem)

    private class CallbackViewHolder(private val view:View, private val onBind:(position:Int, item:ListItem, view:View)->Unit)
        :StationViewHolder(view) {

        override fun bind(position: Int, item: ListItem) {
            onBind(position, item, view)
        }
    }

    companion object Factory {
        fun create(itemView:View, onBind:(position:Int, item:ListItem, view:View)->Unit)
                :StationViewHolder {
            return CallbackViewHolder(itemView, onBind)
        }
    }
}
