/*
 * Intent extra key names, plus a check for a main-action intent whose origin extra is the Firebase
 * notification origin.
 */
package app.main

import android.content.Intent
import app.check.Assertions

object NotificationKeys {
  @JvmField
  val TITLE_KEY = "title"

  @JvmField
  val MESSAGE_KEY = "message"

  @JvmField
  val ID_KEY = "id"

  @JvmField
  val ORIGIN_KEY = "origin"

  @JvmField
  val FIREBASE_ORIGIN = "firebase-notification"

  @JvmStatic
  fun isFirebaseNotificationIntent(intent: Intent): Boolean {
    return Intent.ACTION_MAIN == intent.action &&
      Assertions.safeEquals(intent.getStringExtra(ORIGIN_KEY), FIREBASE_ORIGIN)
  }

}
