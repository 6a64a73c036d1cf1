package stubs

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.debugpanel.AppGlView
import app.locationsearch.LocationSearchFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import waitscreen.WaitScreen
import yo.activity.MainActivity
import yo.app.R
import java.time.Duration

/**
 * A finger's tap at the view's centre once it is laid out (a dialog just shown is laid out at its
 * window's next frame), down and up through its window's root view (so what lies over the view
 * takes it), then the main looper's work of the next [afterMs] (a menu row reports
 * its click once the menu has closed). [holdMs]: how long the finger stays (a long press when past
 * the system's long-press time).
 */
fun tap(view: View, holdMs: Long = 50, afterMs: Long = 100) {
    pumpUntil { view.isLaidOut && view.width > 0 }
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val root = view.rootView
    val down = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    if (holdMs > 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
    root.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
}

/**
 * A finger down at ([fromX], [fromY]) of [view], moved in steps to ([toX], [toY]) and up there,
 * through its window's root view, then the main looper's due work.
 */
fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    pumpUntil { view.isLaidOut && view.width > 0 }
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val down = SystemClock.uptimeMillis()
    for (step in 0..STEPS + 1) {
        val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; STEPS + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        val f = minOf(step, STEPS).toFloat() / STEPS
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, action, at[0] + fromX + (toX - fromX) * f, at[1] + fromY + (toY - fromY) * f, 0))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

private const val STEPS = 8

/** A tap on [view] that opens a dialog: gives back the dialog, once it shows. */
fun tapForDialog(view: View): Dialog {
    val before = ShadowDialog.getLatestDialog()
    tap(view)
    pumpUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}

/**
 * A tap on [view] (held [holdMs], as [tap]) that opens a popup menu: gives back the menu's list,
 * once it shows.
 */
fun tapForMenu(view: View, holdMs: Long = 50): ListView {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val before = app.latestPopupWindow
    tap(view, holdMs)
    pumpUntil { app.latestPopupWindow.let { it !== before && it.isShowing } }
    return viewTree(app.latestPopupWindow.contentView).filterIsInstance<ListView>().first()
}

/** The view and all views below it, depth first. */
fun viewTree(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(viewTree(root.getChildAt(i)))
}

/** The shown text view below [root] that reads [text], if any. */
fun shownText(root: View, text: String): TextView? =
    viewTree(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text } as TextView?

/**
 * The main screen's landscape organizer, opened by a finger on the header's landscape button,
 * once it shows the landscape [shown].
 */
fun openLandscapeOrganizer(controller: ActivityController<MainActivity>, shown: String): Fragment {
    val window = checkNotNull(mainFragment(controller)).appWindow
    fingerTap(window, (window.glView as AppGlView).screen.header.secondaryButton)
    fun organizer() = checkNotNull(mainFragment(controller)).childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
    pumpUntil { organizer()?.let { it.isVisible && shownText(it.requireView(), shown) != null } == true }
    return checkNotNull(organizer())
}

/** The main screen's overflow menu's list, opened by a finger on the header's more button. */
fun openOverflowMenu(controller: ActivityController<MainActivity>): ListView {
    val window = checkNotNull(mainFragment(controller)).appWindow
    fingerTap(window, (window.glView as AppGlView).screen.header.primaryButton)
    pumpUntil { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow != null }
    return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById(R.id.overflow_menu_list)
}

/**
 * The main screen's location search, opened by a finger on the header's title once the location
 * switch's wait screen has faded out: gives back its view, once it shows.
 */
fun openLocationSearch(controller: ActivityController<MainActivity>): View {
    val fragment = checkNotNull(mainFragment(controller))
    val window = fragment.appWindow
    waitUntil { onGlThread(window) { window.glView.stage.children.none { it is WaitScreen && it.isVisible } } }
    fingerTap(window, onGlThread(window) { (window.glView as AppGlView).screen.header.getTitleController() })
    fun search() = fragment.childFragmentManager.findFragmentById(R.id.location_search_container) as LocationSearchFragment?
    waitUntil { search()?.isResumed == true }
    return checkNotNull(search()).requireView()
}

/** The rows of the location search's list, once its window has laid it out. */
fun searchRows(search: View): List<View> {
    val list = search.findViewById<RecyclerView>(R.id.suggestion_list)
    pumpUntil { list.isLaidOut && !list.isLayoutRequested }
    return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
}

/** The place name that a row of the location search shows. */
fun rowName(row: View) = row.findViewById<TextView>(R.id.name).text.toString()
