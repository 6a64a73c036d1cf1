package clock

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.debug2.Localizer
import app.dialog3.TextInputDialog
import app.wallpaper.AlarmStore
import yo.alarm.AlarmContentProvider
import yo.alarm.lib.AlarmStateManager
import yo.host.ui.alarm.RingtonePickerActivity
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/**
 * The alarm clock's list screen (AlarmListActivity's content): the header text above one line per
 * alarm of [AlarmStore], its time, days of the week, label and whether it is on. The button below
 * the list adds an alarm at the time picked; a tap on an alarm offers its sound (the ringtone
 * picker), its days, its label and its deletion, a long press turns it on or off.
 */
class AlarmListFragment : Fragment() {
    private lateinit var adapter: ArrayAdapter<String>
    private var alarms: List<AlarmStore.Alarm> = emptyList()
    private var pickingAlarm: AlarmStore.Alarm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = ListView(context)
        val header = TextView(context)
        header.text = headerText
        list.addHeaderView(header, null, false)
        val addButton = Button(context)
        addButton.text = Localizer.translate("Add alarm")
        addButton.setOnClickListener { openTimePicker() }
        list.addFooterView(addButton, null, false)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> openAlarmMenu(alarms[position - list.headerViewsCount]) }
        list.setOnItemLongClickListener { _, _, position, _ -> switchAlarm(alarms[position - list.headerViewsCount]); true }
        showAlarms()
        return list
    }

    private fun showAlarms() {
        alarms = AlarmStore.alarms.all.values.toList()
        adapter.clear()
        adapter.addAll(alarms.map { alarm ->
            val time = String.format("%02d:%02d", alarm.hour, alarm.minutes)
            val days = DayOfWeek.values().filter { alarm.daysOfWeek and (1 shl it.ordinal) != 0 }
                .joinToString(" ") { it.getDisplayName(TextStyle.SHORT, Locale.getDefault()) }
            val state = if (alarm.isEnabled()) "on" else "off"
            listOf(time, days, alarm.label.orEmpty(), state).filter { it.isNotEmpty() }.joinToString("  ")
        })
    }

    private fun openTimePicker() {
        TimePickerDialog(requireContext(), { _, hour, minutes -> addAlarm(hour, minutes) }, 8, 0, true).show()
    }

    /**
     * A new alarm is on, rings once (no days of the week) and plays the app's own sound; it is
     * scheduled at once.
     */
    private fun addAlarm(hour: Int, minutes: Int) {
        val values = alarmValues(hour, minutes, 0, true, false, false, "", DEFAULT_SOUND_URI.toString())
        val uri = requireContext().contentResolver.insert(ALARMS_URI, values) ?: return
        AlarmStateManager.scheduleAlarm(requireContext(), ContentUris.parseId(uri))
        showAlarms()
    }

    /**
     * A long press turns the alarm on (scheduled at once) or off (its coming instance cancelled).
     */
    private fun switchAlarm(alarm: AlarmStore.Alarm) {
        updateAlarm(alarm, enabled = !alarm.isEnabled())
    }

    /**
     * Writes the alarm with the given changes through the provider, schedules it anew (its coming
     * instance carries the days, label and sound) or cancels it when it is off, and shows the list.
     */
    private fun updateAlarm(alarm: AlarmStore.Alarm, daysOfWeek: Int = alarm.daysOfWeek, enabled: Boolean = alarm.isEnabled(),
                            label: String? = alarm.label, ringtone: String = alarm.ringtone.orEmpty()) {
        val values = alarmValues(alarm.hour, alarm.minutes, daysOfWeek, enabled, alarm.vibrate, alarm.deleteAfterUse, label, ringtone)
        requireContext().contentResolver.update(Uri.withAppendedPath(ALARMS_URI, alarm.id.toString()), values, null, null)
        AlarmStateManager.cancelAlarm(requireContext(), alarm.id)
        if (enabled) AlarmStateManager.scheduleAlarm(requireContext(), alarm.id)
        showAlarms()
    }

    private fun openAlarmMenu(alarm: AlarmStore.Alarm) {
        val items = arrayOf("Sound", "Repeat", "Label", "Delete").map { Localizer.translate(it) }.toTypedArray()
        AlertDialog.Builder(requireContext()).setItems(items) { _, which ->
            when (which) {
                0 -> pickRingtone(alarm)
                1 -> openDaysPicker(alarm)
                2 -> openLabelInput(alarm)
                else -> deleteAlarm(alarm)
            }
        }.show()
    }

    /**
     * The days of the week the alarm rings on (bit 0 Monday .. bit 6 Sunday); none rings once.
     */
    private fun openDaysPicker(alarm: AlarmStore.Alarm) {
        val checked = BooleanArray(7) { alarm.daysOfWeek and (1 shl it) != 0 }
        val names = DayOfWeek.values().map { it.getDisplayName(TextStyle.FULL, Locale.getDefault()) }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(Localizer.translate("Repeat"))
            .setMultiChoiceItems(names, checked) { _, day, isChecked -> checked[day] = isChecked }
            .setPositiveButton(Localizer.translate("Ok")) { _, _ ->
                updateAlarm(alarm, daysOfWeek = checked.indices.filter { checked[it] }.sumOf { 1 shl it })
            }
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .show()
    }

    private fun openLabelInput(alarm: AlarmStore.Alarm) {
        val dialog = TextInputDialog(requireActivity())
        dialog.onConfirm = { label -> updateAlarm(alarm, label = label) }
        dialog.createDialog(Localizer.translate("Label"), "", alarm.label, 0).show()
    }

    /**
     * Deletes the alarm through the provider, which cancels its coming instance.
     */
    private fun deleteAlarm(alarm: AlarmStore.Alarm) {
        requireContext().contentResolver.delete(Uri.withAppendedPath(ALARMS_URI, alarm.id.toString()), null, null)
        showAlarms()
    }

    private fun pickRingtone(alarm: AlarmStore.Alarm) {
        pickingAlarm = alarm
        val intent = Intent(requireContext(), RingtonePickerActivity::class.java)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone?.let { Uri.parse(it) })
        startActivityForResult(intent, REQUEST_RINGTONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val alarm = pickingAlarm
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || alarm == null) return
        pickingAlarm = null
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
        updateAlarm(alarm, ringtone = uri.toString())
    }

    private fun alarmValues(hour: Int, minutes: Int, daysOfWeek: Int, enabled: Boolean, vibrate: Boolean,
                            deleteAfterUse: Boolean, label: String?, ringtone: String): ContentValues {
        val values = ContentValues()
        values.put("hour", hour)
        values.put("minutes", minutes)
        values.put("daysofweek", daysOfWeek)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("vibrate", if (vibrate) 1 else 0)
        values.put("label", label)
        values.put("ringtone", ringtone)
        values.put("delete_after_use", if (deleteAfterUse) 1 else 0)
        return values
    }

    companion object {
        private const val REQUEST_RINGTONE = 1
        private val ALARMS_URI: Uri = Uri.parse("content://" + AlarmContentProvider.AUTHORITY + "/alarms")

        /**
         * The app's own alarm sound, the sound AlarmListActivity gives its first alarm.
         */
        @JvmField
        val DEFAULT_SOUND_URI: Uri = Uri.parse("content://" + AlarmContentProvider.AUTHORITY + "/ringtones")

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
