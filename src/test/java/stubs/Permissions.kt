package stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The system's answer to the permission request that [ask] makes the activity send, as Android
 * gives it: a permission that the app's manifest doesn't declare is refused at once, without the
 * user being asked; each declared one is granted where the user answers [yes]. Gives back the
 * permissions asked.
 */
fun answerPermissionRequest(activity: Activity, yes: Boolean, ask: () -> Unit): List<String> {
    val before = shadowOf(activity).lastRequestedPermission
    ask()
    pumpUntil { shadowOf(activity).lastRequestedPermission.let { it != null && it !== before } }
    val request = shadowOf(activity).lastRequestedPermission
    val app = RuntimeEnvironment.getApplication()
    val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
    val grants = request.requestedPermissions.map { if (yes && it in declared) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(app).grantPermissions(*request.requestedPermissions.filterIndexed { i, _ -> grants[i] == PackageManager.PERMISSION_GRANTED }.toTypedArray())
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants.toIntArray())
    return request.requestedPermissions.toList()
}

/**
 * The device, one with location, at ([latitude], [longitude]): its location service has a fix
 * there now.
 */
fun deviceAt(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
    val fix = Location(LocationManager.NETWORK_PROVIDER)
    fix.latitude = latitude
    fix.longitude = longitude
    fix.time = System.currentTimeMillis()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
}
