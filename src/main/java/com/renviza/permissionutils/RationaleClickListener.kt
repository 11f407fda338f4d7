package com.renviza.permissionutils

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity

/**
 * This class is a implementation of [DialogInterface.OnClickListener].
 *
 * @property activity is instance of [AppCompatActivity]
 * @property permissionListener [PermissionResultListener]
 * @property requestId is a unique request id with which permission will be requested
 * @property permissions are the list of permission which will be requested
 */
class RationaleClickListener(
    private val activity: AppCompatActivity,
    private val requestId: Int,
    private val permissionListener: PermissionResultListener,
    private val permissions: Array<out String>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Dismiss before acting, so the rationale is gone before any new request starts.
        dialog.dismiss()
        // Only positive and negative are handled; any other button reports nothing to the
        // listener.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Request again without showing the rationale a second time
                with(PermissionManager) {
                    activity.requestPermissionsAsync(
                        requestId,
                        permissionListener::onPermissionGranted,
                        permissionListener::onPermissionDenied,
                        permissionListener::onPermissionDeniedPermanently,
                        {},
                        false,
                        *permissions
                    )
                }
            }

            // Deny is reported like a cancel: a permanent denial with an empty list, even though
            // the permissions were not rejected by the system.
            DialogInterface.BUTTON_NEGATIVE -> {
                permissionListener.onPermissionDeniedPermanently(
                    requestCode = requestId,
                    permanentlyDeniedPermissions = emptyList()
                )
            }
        }
    }
}
