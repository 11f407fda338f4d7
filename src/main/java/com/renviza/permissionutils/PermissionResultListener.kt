package com.renviza.permissionutils

/**
 * requestCode echoes the id the request was made with. A denied or cancelled rationale dialog
 * arrives through onPermissionDeniedPermanently with an empty list, not onPermissionDenied.
 */
interface PermissionResultListener {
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
}
