/*
 * Lets an AppCompatActivity request permissions given as a List. PermissionManager makes the
 * request through the supportFragmentManager, does not auto re-request previously denied
 * permissions, sends results to the listener and sends the rationale step to a separate lambda.
 */
package com.renviza.permissionutils

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**This method is used to get the permissions from a list*/
fun AppCompatActivity.requestPermissionsAsync(
    requestId: Int,
    permissionListener: PermissionResultListener,
    showRationaleLambda: (Int) -> Unit,
    permissionsList: List<String>
) {
    // The call returns at once, and results arrive later through the callbacks on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        // The list is turned into an array and spread to fill the vararg permissions parameter.
        PermissionManager.requestPermissionsFromUser(
            fragmentManager = supportFragmentManager,
            requestCode = requestId,
            grantedListener = permissionListener::onPermissionGranted,
            deniedListener = permissionListener::onPermissionDenied,
            deniedPermanentlyListener = permissionListener::onPermissionDeniedPermanently,
            showRationaleListener = showRationaleLambda,
            autoRequestIfDeniedPreviously = false,
            permissions = *permissionsList.toTypedArray()
        )
    }
}
