package com.renviza.permissionutils

/**
 * The caller's listener for the vararg requests: a [PermissionResultListener] that is also told
 * when a rationale is due. requestCode echoes the id the request was made with.
 */
interface PermissionListener : PermissionResultListener {
    /**
     * Called when the rationale for the permission needs to be shown.
     *
     * @param requestCode id of the request, for which permission was requested
     */
    fun onShowRational(requestCode: Int)
}
