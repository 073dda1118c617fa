// Stand-in for the XXPermissions library: only the members this app calls.
package com.hjq.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object Permission {
    const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"
}

fun interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    fun onDenied(permissions: MutableList<String>, never: Boolean) {}
}

interface IPermissionInterceptor {
    /**
     * Asks the system, through the activity's result registry, and reports the answer.
     */
    fun launchPermissionRequest(
        activity: Activity,
        allPermissions: MutableList<String>,
        callback: OnPermissionCallback?
    ) {
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "XXPermissions", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            // Denial always reports never as false here, unlike XXPermissions, which sets it when
            // the user chose not to be asked again.
            val denied = allPermissions.filter { result[it] != true }.toMutableList()
            if (denied.isEmpty()) callback?.onGranted(allPermissions, true)
            else callback?.onDenied(denied, false)
        }
        launcher.launch(allPermissions.toTypedArray())
    }
}

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = mutableListOf<String>()
    private var interceptor: IPermissionInterceptor = object : IPermissionInterceptor {}

    fun permission(permission: String) = apply { permissions += permission }

    fun interceptor(interceptor: IPermissionInterceptor) = apply { this.interceptor = interceptor }

    /**
     * Granted permissions answer at once; otherwise the interceptor launches the request.
     */
    fun request(callback: OnPermissionCallback) {
        if (permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }) callback.onGranted(permissions, true)
        else interceptor.launchPermissionRequest(activity, permissions, callback)
    }

    companion object {
        fun with(activity: Activity) = XXPermissions(activity)
    }
}
