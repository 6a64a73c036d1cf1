/*
 * Starts activities for a result under a request code and routes the returned result to whoever
 * waits for it. A result whose code has a listener from registerListener goes to that listener,
 * which stays registered. Otherwise, if the code equals the controller's own request code, the
 * result is sent once through resultEvent, and all its subscribers are then removed, so callers
 * must subscribe again before each launch. A launch with no matching handler is logged and shown
 * as a short toast instead of throwing.
 */
package app.activity2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.prompt.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * requestCode is the code that startFragment and startActivityForResult launch with, and the only
 * code that resultEvent answers; the no-argument constructor sets it to 50.
 */
class ActivityResultController(private var requestCode: Int) {
    class ActivityResult {
        @JvmField
        var ok = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var args: Array<Any?> = emptyArray()
        @JvmField
        var resultCodeRequest = 0
        @JvmField
        var resultCode = 0
    }

    @JvmField
    var resultEvent = Signal<ActivityResult>()
    /**
     * Listeners keyed by request code; they are checked before resultEvent and stay until replaced
     * or until clearAll.
     */
    private val listeners = SparseArray<EventListener<ActivityResult>>()

    constructor() : this(50)

    private fun dispatchResult(code: Int, resultCode: Int, data: Intent?, args: Array<Any?>) {
        val result = newResult(code, resultCode, data, args)
        resultEvent.dispatch(result)
        // Removing every subscriber right after dispatch makes resultEvent one-shot: a second
        // result with the same code reaches no one unless someone subscribes again.
        resultEvent.removeAll()
    }

    /**
     * removes all listeners
     */
    fun clearAll() {
        resultEvent.removeAll()
        listeners.clear()
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        args: Array<Any?>? = null
    ): Boolean {
        Log2.e("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        // Null args become an empty array, so ActivityResult.args is never null for receivers.
        val myArgs = args ?: emptyArray()
        // A registered listener wins even when requestCode equals this.requestCode, and in that
        // case resultEvent gets nothing.
        if (listeners.get(requestCode) != null) {
            val result = newResult(requestCode, resultCode, data, myArgs)
            listeners.get(requestCode).onEvent(result)
            return true
        }
        // Returning false lets the caller offer the result to other handlers.
        if (requestCode != this.requestCode) {
            // the code doesn't match what this controller cares about.
            return false
        }
        dispatchResult(requestCode, resultCode, data, myArgs)
        return true
    }

    fun registerListener(requestCode: Int, listener: EventListener<ActivityResult>) {
        // SparseArray.put replaces any earlier listener for the same code, so each code has at
        // most one listener.
        listeners.put(requestCode, listener)
    }

    fun startFragment(fragment: Fragment, intent: Intent) {
        startFragmentForResult(requestCode, fragment, intent)
    }

    /**
     * The code given here is the one that onActivityResult must later receive for the result to
     * reach a listener or resultEvent.
     */
    fun startFragmentForResult(requestCode: Int, fragment: Fragment, intent: Intent) {
        Log2.e("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Log2.p(e)
            // With a null action the toast reads "...to handle the intent"; with action "X" it
            // reads "...to handle: X".
            val message: String =
                "No activity or application found to handle" + (if (intent.action == null) " the intent" else ": " + intent.action)
            Toast.makeText(fragment.activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun startActivityForResult(activity: Activity, intent: Intent) {
        Log2.e("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Log2.p(e)
            val message: String =
                "No activity or application found to handle" + (if (intent.action == null) " the intent" else ": " + intent.action)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private fun newResult(
            resultCodeRequest: Int,
            resultCodeResult: Int,
            data: Intent?,
            args: Array<Any?>
        ): ActivityResult {
            val result = ActivityResult()
            result.resultCodeRequest = resultCodeRequest
            result.data = data
            // ok is true only for RESULT_OK, so canceled or custom codes give false, while
            // resultCode keeps the raw value.
            result.ok = Activity.RESULT_OK == resultCodeResult
            result.args = args
            result.resultCode = resultCodeResult
            return result
        }
    }
}
