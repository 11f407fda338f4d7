package com.renviza.permissionutils

/**
 * This is a sealed class
 *
 * @property requestCode will be unique id for each permission request
 *
 * Various types of permission results
 */
sealed class PermissionResult(val requestCode: Int) {
    /**
     * Called when all requested permissions are granted.
     *
     * @param requestCode id of the request, for which permission was requested
     */
    class PermissionGranted(requestCode: Int) : PermissionResult(requestCode)

    /**
     * Called when some of the requested permission are denied.
     *
     * @param requestCode id of the request, for which permission was requested
     * @param deniedPermissions list of permissions which are denied
     */
    class PermissionDenied(
        requestCode: Int,
        val deniedPermissions: List<String>
    ) : PermissionResult(requestCode)

    /**
     * Called when the rationale for the permission needs to be shown.
     *
     * @param requestCode id of the request, for which permission was requested
     */
    class ShowRational(requestCode: Int) : PermissionResult(requestCode)

    /**
     * Called when some of the permissions are permanently denied.
     *
     * @param requestCode id of the request, for which permission was requested
     * @param permanentlyDeniedPermissions list of permissions which are permanently denied
     */
    class PermissionDeniedPermanently(
        requestCode: Int,
        val permanentlyDeniedPermissions: List<String>
    ) : PermissionResult(requestCode)
}
