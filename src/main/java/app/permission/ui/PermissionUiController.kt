/*
 * Sends runtime permission requests from a fragment or an activity and hands each result to a
 * callback kept by request code. A caller either registers a lasting default callback with
 * setDefaultCallback and then calls requestPermissions, or passes a one-shot callback to
 * requestPermissionsWithCallback, which is kept only until its result is consumed. The host must
 * forward its own onRequestPermissionsResult here, and clear drops the host and every callback.
 */
package app.permission.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.activity2.PermissionResultCallback
import app.compat.DeviceUtils
import app.util.StringUtils
import app.core.AnalyticsFacade
import app.prompt.Log2

class PermissionUiController {
    private val defaultCallbacks: SparseArray<PermissionResultCallback> = SparseArray()
    private val requestCallbacks: SparseArray<PermissionResultCallback> = SparseArray()
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    constructor(activity: Activity) {
        this.activity = activity
    }

    /**
     * Only one pending one-shot request per code is allowed; a second request on the same code
     * throws until the first result arrives.
     */
    private fun registerRequest(requestCode: Int, callback: PermissionResultCallback) {
        if (hasRequestCallback(requestCode)) {
            throw IllegalStateException("Permission is already being requested on this code, requestCode=$requestCode")
        }
        requestCallbacks.put(requestCode, callback)
    }

    fun clear() {
        fragment = null
        activity = null
        requestCallbacks.clear()
        defaultCallbacks.clear()
    }

    fun getActivity(): Activity {
        // The activity host wins; for a fragment host the fragment's activity is required, which
        // throws if the fragment is detached.
        return activity ?: fragment?.requireActivity() ?: throw IllegalStateException("Required value was null.")
    }

    fun hasDefaultCallback(requestCode: Int): Boolean {
        return defaultCallbacks[requestCode] != null
    }

    fun hasRequestCallback(requestCode: Int): Boolean {
        return requestCallbacks[requestCode] != null
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log2.printf(TAG, "onRequestPermissionsResult: code=%d", requestCode)
        if (permissions.isNotEmpty()) {
            var hasLocationPermissionRequest = false
            var hasLocationPermission = false

            // analytics
            for (i in permissions.indices) {
                val permission = permissions[i]
                // Location counts as allowed if any fine or coarse entry was granted, so fine
                // denied plus coarse granted logs the allowed event; the event is logged once per
                // result, and only when location was asked.
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION ||
                        permission == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    val isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                    hasLocationPermission = hasLocationPermission || isGranted
                    hasLocationPermissionRequest = true
                }
            }

            if (hasLocationPermissionRequest) {
                AnalyticsFacade.logEvent(if (hasLocationPermission) "geo_location_access_allowed"
                else "geo_location_access_denied", null)
            }
        }

        // A pending one-shot callback wins over the default for the same code and is removed
        // before it runs, freeing the code for a new request; a code with neither throws.
        val rq = requestCallbacks[requestCode]
        val callback = rq ?: defaultCallbacks[requestCode]
        ?: throw IllegalStateException("callback not found for code, requestCode=$requestCode")
        if (rq != null) {
            requestCallbacks.remove(requestCode)
        }
        callback.onResult(grantResults)
    }

    fun setDefaultCallback(requestCode: Int, callback: PermissionResultCallback) {
        if (defaultCallbacks[requestCode] != null) {
            throw IllegalArgumentException("Default callback already registered for $requestCode")
        }
        if (requestCallbacks[requestCode] != null) {
            throw IllegalArgumentException("Callback already registered for $requestCode")
        }
        defaultCallbacks.put(requestCode, callback)
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        Log2.printf(TAG, "requestPermissions: code=%d, perm=%s", requestCode, StringUtils.toText(permissions))
        val callback = defaultCallbacks[requestCode] ?: throw IllegalStateException("No default callback for request code $requestCode")
        requestPermissionsWithCallback(requestCode, permissions, callback)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissionsWithCallback(requestCode: Int, permissions: Array<String>, callback: PermissionResultCallback) {
        Log2.printf(TAG, "requestPermissions: code=%d, perm=%s", requestCode, StringUtils.toText(permissions))
        val grantResults = IntArray(permissions.size)
        // Below Android 6.0 permissions are granted at install time, so every entry is reported as
        // granted at once and no prompt is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for (i in permissions.indices) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED
            }
            callback.onResult(grantResults)
            return
        }
        var needRequest = false
        for (i in permissions.indices) {
            grantResults[i] = ContextCompat.checkSelfPermission(getActivity(), permissions[i])
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                needRequest = true
            }
        }
        // When every permission is already granted the result is delivered at once; an empty array
        // also takes this path with an empty result.
        if (!needRequest) {
            callback.onResult(grantResults)
            return
        }
        // If this code has a default callback, the result will go to it and the passed callback is
        // not stored; otherwise the passed callback is registered as one-shot.
        val callback2 = defaultCallbacks[requestCode]
        if (callback2 == null) {
            registerRequest(requestCode, callback)
        }
        DeviceUtils.onPermissionsAsked(permissions)
        // Each constructor sets only one host, so only one of these calls runs.
        fragment?.requestPermissions(permissions, requestCode)
        activity?.requestPermissions(permissions, requestCode)
    }

    companion object {
        private const val TAG = "PermissionUiController"
    }
}
