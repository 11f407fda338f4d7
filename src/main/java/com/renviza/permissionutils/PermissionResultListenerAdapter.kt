/*
 * Wraps three lambdas as a PermissionResultListener, so callers can pass plain functions instead
 * of implementing the interface. Each callback forwards its arguments unchanged to the matching
 * lambda.
 */
package com.renviza.permissionutils

class PermissionResultListenerAdapter constructor(
    private val permissionGrantedListener: (requestCode: Int) -> Unit,
    private val permissionDeniedListener: (requestCode: Int, deniedPermissions: List<String>) -> Unit,
    private val permissionDeniedPermanently: (requestCode: Int, permanentlyDeniedPermissions: List<String>) -> Unit
) : PermissionResultListener {

    override fun onPermissionGranted(requestCode: Int) {
        permissionGrantedListener(requestCode)
    }

    override fun onPermissionDenied(requestCode: Int, deniedPermissions: List<String>) {
        permissionDeniedListener(requestCode, deniedPermissions)
    }

    /**
     * Permanent denials go to the third lambda, not the denial lambda, so callers can handle the
     * two cases separately.
     */
    override fun onPermissionDeniedPermanently(
        requestCode: Int, permanentlyDeniedPermissions: List<String>
    ) {
        permissionDeniedPermanently(requestCode, permanentlyDeniedPermissions)
    }
}
