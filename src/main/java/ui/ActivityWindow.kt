/*
 * Extension functions that change how an activity behaves on the lock screen and whether it wakes
 * the screen. Each one uses the newer Activity or keyguard methods on recent API levels and the
 * matching window flag on older ones. A last helper opens a URI in another app.
 */
package ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.core.CrashReporter
import app.debug2.Localizer

public fun Activity.dismissKeyguard() {
    // From API 26 the keyguard manager asks the system to dismiss the lock. Before that, the
    // window flag does the same job.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

public fun Activity.restoreKeyguard() {
    this.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

public fun Activity.hideWhenLocked() {
    // setShowWhenLocked exists from API 27 (O_MR1), so older releases fall back to the window
    // flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        this.setShowWhenLocked(false)
    } else {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

public fun Activity.showWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        this.setShowWhenLocked(true)
    } else {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

public fun Activity.turnScreenOff() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        this.setTurnScreenOn(false)
    }
    else {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

public fun Activity.turnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        this.setTurnScreenOn(true)
    }
    else {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

public fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    // NEW_TASK lets the viewing app start as its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        this.startActivity(intent)
    }
    catch(e: ActivityNotFoundException) {
        Toast.makeText(this, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        CrashReporter.recordException(e)
    }
}
