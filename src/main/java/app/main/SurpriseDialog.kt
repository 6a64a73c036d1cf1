/*
 * Builds, without showing, an alert dialog titled with the translated "Surprises" that lists the
 * given adapter's items; tapping a row dismisses the dialog, then passes the row position to the
 * callback.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import app.debug2.Localizer
import yo.app.R

object SurpriseDialog {

    @JvmStatic
    fun showSurpriseDialog(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog {

        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogContent = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = dialogContent.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle (Localizer.translate("Surprises"))
        dialogBuilder.setView(dialogContent)
        val result = dialogBuilder.create()
        // The listener is attached after create so it can dismiss the dialog it belongs to.
        list.setOnItemClickListener { parent, view, position, id ->
            result.dismiss()
            callback(position)
        }
        return result
    }
}
