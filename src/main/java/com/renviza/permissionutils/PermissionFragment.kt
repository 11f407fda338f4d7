/*
 * Checks which permissions are still missing and reports a due rationale once per request id.
 * Otherwise it asks the system and suspends the caller on a CompletableDeferred stored under that
 * id. The system's answer arrives in onRequestPermissionsResult, which removes the entry and sorts
 * the asked permissions into granted, denied and permanently denied. It then completes the
 * deferred, so request must have stored its entry before the answer comes.
 */
package com.renviza.permissionutils

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CompletableDeferred

/**
 * A headless fragment through which [PermissionManager] asks the system for permissions.
 *
 * It remembers the request ids whose rationale was reported, so the next request with such an id
 * goes to the system.
 */
class PermissionFragment : Fragment() {

    /**
     * Ids whose last request returned ShowRational; request removes the id again, so each report
     * lets exactly one later request skip the rationale check.
     */
    private val rationaleReported = mutableSetOf<Int>()

    /**
     * Keyed by request code; holds only the permissions actually sent to the system, plus the
     * deferred the waiting caller awaits.
     */
    private val pendingRequests = mutableMapOf<Int, Pair<List<String>, CompletableDeferred<PermissionResult>>>()

    /**
     * Answers at once when every permission is granted, or when a rationale is due; else asks the
     * system with requestId as the request code and suspends until it answers.
     */
    suspend fun request(requestId: Int, permissions: Array<out String>): PermissionResult {
        val notGranted = permissions.filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGranted.isEmpty()) return PermissionResult.PermissionGranted(requestId)
        // remove both tests and clears the flag: with id 5 already reported it returns true, the
        // rationale check is skipped and the request falls through to the system.
        if (!rationaleReported.remove(requestId) && notGranted.any { shouldShowRequestPermissionRationale(it) }) {
            rationaleReported += requestId
            return PermissionResult.ShowRational(requestId)
        }
        val result = CompletableDeferred<PermissionResult>()
        pendingRequests[requestId] = notGranted to result
        requestPermissions(notGranted.toTypedArray(), requestId)
        return result.await()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val (asked, result) = pendingRequests.remove(requestCode) ?: return
        // A permission missing from the answer (an interrupted request) counts as denied.
        val denied = asked.filter {
            // indexOf gives -1 for an absent permission and getOrNull(-1) is null, which is not
            // PERMISSION_GRANTED.
            grantResults.getOrNull(permissions.indexOf(it)) != PackageManager.PERMISSION_GRANTED
        }
        // A denied permission with no rationale due is treated as permanent, and any such
        // permission makes the whole result permanent.
        val deniedPermanently = denied.filterNot { shouldShowRequestPermissionRationale(it) }
        result.complete(
            when {
                denied.isEmpty() -> PermissionResult.PermissionGranted(requestCode)
                deniedPermanently.isNotEmpty() ->
                    PermissionResult.PermissionDeniedPermanently(requestCode, deniedPermanently)
                else -> PermissionResult.PermissionDenied(requestCode, denied)
            }
        )
    }
}
