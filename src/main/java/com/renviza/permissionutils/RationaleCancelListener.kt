package com.renviza.permissionutils

import android.content.DialogInterface

/**
 * This class is a implementation of [DialogInterface.OnCancelListener].
 *
 * @property permissionListener [PermissionResultListener]
 * @property requestId is a unique request id with which permission will be requested
 */
class RationaleCancelListener(
    private val permissionListener: PermissionResultListener,
    private val requestId: Int,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
        // Cancelling counts as a permanent denial, reported with an empty list because no
        // permission was requested here.
        permissionListener.onPermissionDeniedPermanently(
            requestCode = requestId,
            permanentlyDeniedPermissions = emptyList()
        )
    }
}
