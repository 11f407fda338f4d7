package com.renviza.permissionutils

/**
 * The caller's listener for the vararg requests. requestCode echoes the id the request was made
 * with.
 */
interface PermissionListener {
    /**
     * Called when all requested permissions are granted.
     *
     * @param requestCode id of the request, for which permission was requested
     */
    fun onPermissionGranted(requestCode: Int)

    /**
     * Called when some of the requested permission are denied.
     *
     * @param requestCode id of the request, for which permission was requested
     * @param deniedPermissions list of permissions which are denied
     */
    fun onPermissionDenied(
        requestCode: Int,
        deniedPermissions: List<String>,
    )

    /**
     * Called when some of the requested permission are permanently denied.
     *
     * @param requestCode id of the request, for which permission was requested
     * @param permanentlyDeniedPermissions list of permissions which are permanently denied
     */
    fun onPermissionDeniedPermanently(
        requestCode: Int,
        permanentlyDeniedPermissions: List<String>,
    )

    /**
     * Called when the rationale for the permission needs to be shown.
     *
     * @param requestCode id of the request, for which permission was requested
     */
    fun onShowRational(requestCode: Int)
}
