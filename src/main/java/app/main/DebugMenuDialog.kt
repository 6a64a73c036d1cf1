/*
 * Builds a debug menu for the landscape content host and routes each tap to a debug action. Each
 * list item carries a string id. One click listener checks that id: some actions run at once, and
 * others are posted to the host's GL thread controller as function objects. The Server item opens
 * a URL editor, and its value goes to both DebugOptions and YoServer. Menu entries that no branch
 * matches do nothing when tapped.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.host2.HostApp
import app.compat.DeviceUtils
import app.core.BuildConfig
import app.debug2.Localizer
import menu.SimpleMenuAdapter
import rs.lib.mp.pixi.DisplayUtil
import settings.AppSettings
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import app.format.LandscapeContentFragment
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import java.io.File

/**
 * Debug menu shown from the landscape content host. The list dialog is built once and reused by
 * show.
 */
class DebugMenuDialog(win: LandscapeContentFragment) {
  private val host: LandscapeContentFragment = win
  /**
   * Stays null until the first show. After that the same dialog is reused, so the item list,
   * including the DisplayFlags check, is fixed at that moment.
   */
  private var cachedDialog: AlertDialog? = null
  /**
   * Deletes the landscape server cache, then any appdata folder under the files dir and under the
   * device cache dir. Only the first result is logged. A failed deletion does not stop the next
   * one, and the toast shows either way.
   */
  private fun cleanLandscapeCache() {
    val context = SystemContext.getInstance().context
    val dir = File(LandscapeServer.cachePath)
    val result = dir.deleteRecursively()
    Log2.info("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$result")
    File(context.filesDir, "appdata").deleteRecursively()
    File(DeviceUtils.getCacheDirectory(context), "appdata").deleteRecursively()
    Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
  }

  /**
   * Puts the base items first. If serverMenu is set, Server is inserted at index 0. Debug items go
   * at the end. For example, with both flags on and oldOrganizer off, the list is Server, the 6
   * base items, then 3 debug items: 10 rows.
   */
  private fun createMenuDialog(): AlertDialog {
    val activity = host.activity
    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val layout = inflater.inflate(R.layout.simple_list_layout, null)
    val items = arrayOf(
      SimpleMenuAdapter.Item("Test 2", "test2"),
      SimpleMenuAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
      SimpleMenuAdapter.Item("Dump Device info", "dumpSpriteTree"),
      SimpleMenuAdapter.Item("Dump Options", "dumpOptions"),
      SimpleMenuAdapter.Item("Call garbage collector", "gc"),
      SimpleMenuAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
    )
    val menuItems = items.toMutableList()
    if (BuildConfig.serverMenu) {
      menuItems.add(
        0, SimpleMenuAdapter.Item(
          "Server", "server"
        )
      )
    }
    if (BuildConfig.debugItems) {
      menuItems.add(
        SimpleMenuAdapter.Item(
          "Temperature leap notification",
          "temperatureLeapNotification"
        )
      )
      menuItems.add(SimpleMenuAdapter.Item("Rain notification", "rainNotification"))
      menuItems.add(SimpleMenuAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
      if (DisplayFlags.oldOrganizer) {
        menuItems.add(
          SimpleMenuAdapter.Item(
            "Old landscape organizer",
            "oldLandscapeOrganizer"
          )
        )
      }
    }
    val builder: AlertDialog.Builder =
      AlertDialog.Builder(activity)
    // The dialog must exist before the listener is attached, because most branches dismiss it.
    var dialog = builder.setView(layout).create()
    val fragment = host.fragment

    val listView = layout.findViewById<View>(R.id.list) as ListView
    val menuItemsArray = menuItems.toTypedArray()
    listView.adapter = SimpleMenuAdapter(
      activity,
      R.layout.simple_list_item,
      R.id.simple_list_item,
      menuItemsArray
    )
    // The listener reads the tapped item back through this adapter, so positions map straight onto
    // menuItemsArray.
    listView.setOnItemClickListener(DebugMenuItemClickListener(listView, this, dialog, fragment))
    return dialog
  }

  /**
   * Prefills the field with the debug override, or with the live server URL if there is none. The
   * cursor goes where the domain suffix begins, so only the part before it needs typing. For
   * example, a match at index 8 puts the cursor at 8, and no match puts it at the end.
   */
  @Suppress("AlertDialogBuilder")
  private fun showServerUrlDialog() {
    val builder =
      AlertDialog.Builder(
        activity
      )
    builder.setTitle("Server URL")
    val input = EditText(activity)
    input.inputType = InputType.TYPE_CLASS_TEXT
    var url = DebugOptions.serverUrl
    if (url == null) {
      url = YoServer.serverUrl
    }
    input.setText(url)
    val len = url.length
    var pos = url.indexOf(".weatherapp.example")
    if (pos == -1) {
      pos = len
    }
    input.setSelection(pos)
    builder.setView(input)
    fun saveServerUrl(di: DialogInterface, i: Int) {
      applyServerUrl(input.text.toString())
    }

    fun cancelDialog(dialog: DialogInterface, i: Int) {
      dialog.cancel()
    }

    builder.setPositiveButton("OK") { di, i -> saveServerUrl(di, i) }
    builder.setNegativeButton(
      Localizer.translate("Cancel"),
      DialogInterface.OnClickListener { dialog, i -> cancelDialog(dialog, i) })
    val dialog = builder.create()
    // The window exists once create() has returned, so asking for the keyboard here opens it
    // together with the dialog.
    dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()

    fun toggleSoftKeyboard(show: Boolean, v: View) {
      val imm =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      if (show) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
      else imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    // The listener is set before requestFocus, so that first focus gain reaches it. Posting to the
    // view runs the keyboard toggle after the focus change, and losing focus hides the keyboard
    // again.
    input.onFocusChangeListener =
      View.OnFocusChangeListener { v: View, hasFocus: Boolean -> v.post { toggleSoftKeyboard(hasFocus, v) } }
    input.requestFocus()
  }

  private val activity: Activity
    get() = host.activity

  /**
   * Use empty string as a signal to disable url.
   */
  private fun applyServerUrl(url: String) {
    // An empty string clears the override and puts YoServer back on the fixed default. Any other
    // text becomes both the override and the live server URL.
    val safeUrl = if (url == "") null else url
    DebugOptions.serverUrl = safeUrl
    val appliedUrl = safeUrl ?: "http://android1.weatherapp.example"
    YoServer.serverUrl = appliedUrl
  }

  fun show() {
    var dialog = cachedDialog
    if (dialog == null) {
      dialog = createMenuDialog()
      cachedDialog = dialog
    }
    dialog.show()
  }

  class DebugMenuItemClickListener(
    private val listView: ListView,
    private val menu: DebugMenuDialog,
    private val dialog: AlertDialog,
    private val fragment: Fragment?
  ) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, v: View, position: Int, id: Long) {
      val listItem = listView.adapter.getItem(position)
      val item = listItem as SimpleMenuAdapter.Item
      val callbackId = item.id
      // These two ids are handled before the when and match none of its branches. The tutorial
      // branch does not dismiss the menu here; TutorialResetAction does that after the reset runs.
      if (callbackId == "server") {
        menu.showServerUrlDialog()
        dialog.dismiss()
      }
      if (callbackId == "timeSwipeTutorial") {
        menu.host.glThreadController.postAction(TutorialResetAction(menu, dialog))
      }
      when (callbackId) {
        "dumpMemory" -> {
          dumpMemory()
        }
        "dumpOptions" -> {
          dumpOptions()
        }
        "gc" -> {
          Runtime.getRuntime().gc()
        }
        "dumpSpriteTree" -> {
          dumpSpriteTree()
        }
        "checkShowcaseUpdates" -> {
          CheckShowcaseVersionWorker.enqueueDelayed(
            1000L,
            HostApp.getInstance().context
          )
          dialog.dismiss()
        }
        "rainNotification" -> {
          HostApp.getInstance().weatherNotifier.sendRainTest()
          dialog.dismiss()
        }

        "temperatureLeapNotification" -> {
          HostApp.getInstance().temperatureNotifier.sendTemperatureLeapTest()
          dialog.dismiss()
        }

        "oldLandscapeOrganizer" -> {
          (fragment as TvFragment).openLegacyOrganizer(null)
        }

        "newLandscapesGuide" -> {
          dialog.dismiss()
          // A smart cast guards this branch, so it does nothing on other fragment types. "test2"
          // uses a safe cast for the same reason.
          if (fragment is MainFragment) {
            fragment.testController.queueTestTask()
          }
        }

        "test2" -> {
          (fragment as? MainFragment)?.testController?.runTests()
          dialog.dismiss()
        }

        "cleanLandscapeCache" -> {
          menu.cleanLandscapeCache()
          dialog.dismiss()
        }
      }
    }

    private fun dumpMemory() {
      System.gc()
      Log2.info(AppSettings.getDebugInfo())
    }

    private fun dumpOptions() {
      menu.host.glThreadController.postAction(OptionsDumpAction)
    }

    private fun dumpSpriteTree() {
      menu.host.glThreadController.postAction(SpriteTreeDumpAction(menu))
    }

    /**
     * Holds no state, so a single object is reused for every post.
     */
    object OptionsDumpAction : Function0<Unit> {
      override fun invoke() {
        Log2.info(YoModel.options.toString())
      }
    }

    class SpriteTreeDumpAction(private val menu: DebugMenuDialog) : Function0<Unit> {
      override fun invoke() {
        // Throws IllegalStateException if the landscape view has no stage yet.
        val stage = checkNotNull(menu.host.landscapeView.stage)
        Log2.info(DisplayUtil.describe(stage))
      }
    }

    class TutorialResetAction(private val menu: DebugMenuDialog, private val dialog: AlertDialog) :
      Function0<Unit> {
      override fun invoke() {
        menu.host.timeSwipeTutorial.resetTutorial()
        dialog.dismiss()
      }
    }
  }
}
