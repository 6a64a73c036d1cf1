package clock

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.wallpaper.AlarmStore

/**
 * The alarm clock's list screen (AlarmListActivity's content): the header text above one line per
 * alarm of [AlarmStore], its time, label and whether it is on.
 */
class AlarmListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = ListView(context)
        val header = TextView(context)
        header.text = headerText
        list.addHeaderView(header, null, false)
        val lines = AlarmStore.alarms.all.values.map { alarm ->
            val time = String.format("%02d:%02d", alarm.hour, alarm.minutes)
            val state = if (alarm.isEnabled()) "on" else "off"
            listOfNotNull(time, alarm.label?.takeIf { it.isNotEmpty() }, state).joinToString("  ")
        }
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, lines)
        return list
    }

    companion object {
        private var headerText: String? = null

        /**
         * The text shown above the alarms, set before the fragment's view is made.
         */
        @JvmStatic
        fun setHeaderText(text: String?) {
            headerText = text
        }
    }
}
