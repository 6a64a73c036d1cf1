/*
 * Holds process-wide services in one object whose mutable fields other code assigns and reads.
 * Fields with defaults are usable at once: the checker allows all permissions and the portrait
 * flag is fixed at false. The lateinit fields throw UninitializedPropertyAccessException if read
 * before something assigns them, so setup must come first.
 */
package app.services

import android.annotation.SuppressLint
import app.activity.ScreenFactory
import app.activity2.AllowAllPermissions
import app.activity2.ConstantFlag
import app.activity2.Flag
import app.activity2.PermissionChecker
import app.base.ActivityAwareController
import storage2.LandscapeStorage

object AppServices {
    /**
     * Starts false, and nothing in this object sets it.
     */
    @JvmField
    var ready = false

    @JvmField
    var permissionChecker: PermissionChecker = AllowAllPermissions()

    @JvmField
    var portraitFlag: Flag = ConstantFlag(false)

    @SuppressLint("StaticFieldLeak")
    lateinit var landscapeStorage: LandscapeStorage

    /**
     * The ongoing notification's controller (notification.OngoingNotificationController), told of
     * each activity start.
     */
    lateinit var ongoingNotificationController: ActivityAwareController

    lateinit var signInClientAccess: SignInClientAccess

    lateinit var dynamicLinks: DynamicLinks

    lateinit var fileProviderAuthority: String

    /**
     * Landscapes are kept in scoped storage (Android 10 and later).
     */
    @JvmField
    var scopedStorage = false

    lateinit var mapFactory: ScreenFactory
}
