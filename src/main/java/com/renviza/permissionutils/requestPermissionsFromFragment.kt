package com.renviza.permissionutils

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**This extension function is used to request permissions from a host which is a [Fragment]
 * The request is made through the childFragmentManager*/
fun Fragment.requestPermissionsAsync(
    requestId: Int,
    permissionListener: PermissionListener,
    vararg permissions: String
) {
    // Runs on the main thread, and this call returns before the user answers. The scope outlives
    // the fragment.
    CoroutineScope(Dispatchers.Main).launch {
        // Uses the child manager, so the request is hosted inside this fragment.
        PermissionManager.requestPermissionsFromUser(
            fragmentManager = childFragmentManager,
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
