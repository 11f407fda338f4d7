package com.renviza.permissionutils

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**This extension function is used to request permissions from a host which is a [AppCompatActivity]
 * The request is made through the supportFragmentManager*/
fun AppCompatActivity.requestPermissionsAsync(
    requestId: Int,
    permissionListener: PermissionListener,
    vararg permissions: String
) {
    // Returns at once; the result arrives later through the listener. The new scope is tied to no
    // lifecycle, so the launch is not cancelled when the activity finishes.
    CoroutineScope(Dispatchers.Main).launch {
        PermissionManager.requestPermissionsFromUser(
            fragmentManager = supportFragmentManager,
            requestCode = requestId,
            grantedListener = permissionListener::onPermissionGranted,
            deniedListener = permissionListener::onPermissionDenied,
            deniedPermanentlyListener = permissionListener::onPermissionDeniedPermanently,
            showRationaleListener = permissionListener::onShowRational,
            autoRequestIfDeniedPreviously = false,
            permissions = *permissions
        )
    }
}
