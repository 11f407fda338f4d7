/*
 * Runs runtime permission requests for activities and fragments through a PermissionFragment that
 * is added without a container, either as suspend calls that return a PermissionResult or as calls
 * that return at once and report through callbacks. Every path ends in the private suspend
 * requestPermissionsFromUser, which switches to the main thread, finds or adds the fragment in the
 * given FragmentManager and suspends until it answers. The callback variants launch on the shared
 * coroutineScope, and handlePermissionRequest passes each result to one matching listener. The
 * list-based activity variants also show a rationale dialog built from literal text or string
 * resources.
 */
package com.renviza.permissionutils

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PermissionManager {

    /**
     * Used both as the log tag and as the fragment tag that requestPermissionsFromUserOnMain looks
     * up, so there is at most one PermissionFragment per FragmentManager.
     */
    private const val TAG = "PermissionManager"

    /**
     * A SupervisorJob: a child that fails does not cancel it, so later launches on coroutineScope
     * still run.
     */
    private val parentJob = SupervisorJob()

    /**
     * Runs on Dispatchers.Default; only the fragment work hops to Main, so the callback listeners
     * are invoked back on this Default dispatcher and not on the main thread.
     */
    val coroutineScope = CoroutineScope(parentJob + Dispatchers.Default)

    /**
     * Can be called from any dispatcher, because the request itself moves to Main; the caller gets
     * the PermissionResult and must handle ShowRational itself, since nothing here re-requests or
     * shows a dialog.
     */
    suspend fun AppCompatActivity.requestPermissionsAsync(
        requestId: Int,
        permissions: Array<String>
    ): PermissionResult = requestPermissionsFromUser(supportFragmentManager, requestId, *permissions)

    /**
     * Uses childFragmentManager, so the PermissionFragment is added under this fragment and not
     * under its activity.
     */
    suspend fun Fragment.requestPermissionsAsync(
        requestId: Int,
        permissions: Array<String>
    ): PermissionResult = requestPermissionsFromUser(childFragmentManager, requestId, *permissions)

    /**
     * requestPermissionOnRationale has no default here, unlike the Fragment overload, so activity
     * callers must pass it by name before the varargs.
     */
    fun AppCompatActivity.requestPermissionsAsync(
        requestId: Int,
        permissionGrantedListener: (requestCode: Int) -> Unit = {},
        permissionDeniedListener: (requestCode: Int, permissions: List<String>) -> Unit = { _, _ -> },
        permissionDeniedPermanently: (requestCode: Int, permissions: List<String>) -> Unit = { _, _ -> },
        permissionRationalListener: (requestCode: Int) -> Unit = {},
        requestPermissionOnRationale: Boolean,
        vararg permissions: String
    ) {
        // Not wrapped in a launch: the internal requestPermissionsFromUser launches on
        // coroutineScope itself and returns at once.
        requestPermissionsFromUser(
            supportFragmentManager,
            requestId,
            permissionGrantedListener,
            permissionDeniedListener,
            permissionDeniedPermanently,
            permissionRationalListener,
            requestPermissionOnRationale,
            *permissions
        )
    }

    /**
     * requestPermissionOnRationale defaults to true here, so a due rationale leads to one more
     * request instead of a call to permissionRationalListener unless the caller passes false.
     */
    fun Fragment.requestPermissionsAsync(
        requestId: Int,
        permissionGrantedListener: (requestCode: Int) -> Unit = {},
        permissionDeniedListener: (requestCode: Int, permissions: List<String>) -> Unit = { _, _ -> },
        permissionDeniedPermanently: (requestCode: Int, permissions: List<String>) -> Unit = { _, _ -> },
        permissionRationalListener: (requestCode: Int) -> Unit = {},
        requestPermissionOnRationale: Boolean = true,
        vararg permissions: String
    ) {
        // This launch only starts the internal requestPermissionsFromUser, which launches its own
        // coroutine, so this one finishes almost at once.
        coroutineScope.launch {
            requestPermissionsFromUser(
                childFragmentManager,
                requestId,
                permissionGrantedListener,
                permissionDeniedListener,
                permissionDeniedPermanently,
                permissionRationalListener,
                requestPermissionOnRationale,
                *permissions
            )
        }
    }

    fun AppCompatActivity.requestPermissionsAsync(
        requestId: Int,
        permissionListener: PermissionListener,
        vararg permissions: String
    ) {
        // Each outcome goes to its own callback, the rationale to onShowRational, and
        // requestPermissionOnRationale keeps its default of false.
        coroutineScope.launch {
            // Forwards the results to the listener's callbacks.
            requestPermissionsFromUser(
                supportFragmentManager,
                requestId,
                permissionListener::onPermissionGranted,
                permissionListener::onPermissionDenied,
                permissionListener::onPermissionDeniedPermanently,
                permissionListener::onShowRational,
                permissions = *permissions
            )
        }
    }

    /**
     * Like the activity overload above, autoRequestIfDeniedPreviously keeps its default of false,
     * so a due rationale always reaches onShowRational.
     */
    fun Fragment.requestPermissionsAsync(
        requestId: Int,
        permissionListener: PermissionListener,
        vararg permissions: String
    ) {
        coroutineScope.launch {
            // Forwards the results to the listener's callbacks.
            requestPermissionsFromUser(
                childFragmentManager,
                requestId,
                permissionListener::onPermissionGranted,
                permissionListener::onPermissionDenied,
                permissionListener::onPermissionDeniedPermanently,
                permissionListener::onShowRational,
                permissions = *permissions
            )
        }
    }

    fun AppCompatActivity.requestPermissionsAsync(
        requestId: Int,
        permissionsList: List<String>,
        permissionListener: PermissionResultListener,
        rationaleTitle: String? = null,
        rationaleMessage: String? = null,
        rationaleTitleResId: Int? = null,
        rationaleMessageResId: Int? = null
    ) {
        // Shows the rationale dialog when a rationale is needed. What showRationale throws is
        // logged under TAG, since a throw from this background coroutine would crash the app.
        val showRationaleLambda: (Int) -> Unit = {
            runCatching {
                // Inside the lambda, this is still the receiving AppCompatActivity, which
                // showRationale uses for string resources and the dialog.
                showRationale(
                    this,
                    rationaleTitle,
                    rationaleTitleResId,
                    rationaleMessage,
                    rationaleMessageResId,
                    requestId,
                    permissionListener, *permissionsList.toTypedArray()
                )
            }.onFailure { Log.e(TAG, it.message, it) }
        }
        // The rationale lambda, not a listener method, is what the four-argument overload receives
        // as its rationale handler, so a due rationale opens the dialog.
        coroutineScope.launch {
            // The qualified receiver calls the activity extension overload that takes the
            // listener, the rationale lambda and the list, not this same overload.
            this@requestPermissionsAsync.requestPermissionsAsync(
                requestId,
                permissionListener,
                showRationaleLambda,
                permissionsList
            )
        }
    }

    fun AppCompatActivity.requestPermissionsAsync(
        requestId: Int,
        permissionsList: List<String>,
        permissionGrantedListener: (requestCode: Int) -> Unit,
        permissionDeniedListener: (requestCode: Int, permissions: List<String>) -> Unit,
        permissionDeniedPermanently: (requestCode: Int, permissions: List<String>) -> Unit,
        rationaleTitle: String? = null,
        rationaleMessage: String? = null,
        rationaleTitleResId: Int? = null,
        rationaleMessageResId: Int? = null
    ) {
        // Wraps the three lambdas as a PermissionResultListener, so this overload can hand off to
        // the one above and reuse its rationale dialog.
        val permissionListener = PermissionResultListenerAdapter(
            permissionGrantedListener,
            permissionDeniedListener,
            permissionDeniedPermanently
        )
        requestPermissionsAsync(
            requestId,
            permissionsList,
            permissionListener,
            rationaleTitle,
            rationaleMessage,
            rationaleTitleResId,
            rationaleMessageResId
        )
    }

    /**
     * Returns at once; the outcome is only delivered through the listeners, each called with
     * requestCode as the first argument, after handlePermissionRequest resumes on coroutineScope's
     * Default dispatcher.
     */
    internal fun requestPermissionsFromUser(
        fragmentManager: FragmentManager,
        requestCode: Int,
        grantedListener: (requestCode: Int) -> Unit,
        deniedListener: (requestCode: Int, permissions: List<String>) -> Unit,
        deniedPermanentlyListener: (requestCode: Int, permissions: List<String>) -> Unit,
        showRationaleListener: (requestCode: Int) -> Unit,
        autoRequestIfDeniedPreviously: Boolean = false,
        vararg permissions: String
    ) {
        coroutineScope.launch {
            handlePermissionRequest(
                fragmentManager,
                requestCode,
                permissions,
                grantedListener,
                deniedListener,
                deniedPermanentlyListener,
                autoRequestIfDeniedPreviously,
                showRationaleListener
            )
        }
    }

    private suspend fun requestPermissionsFromUser(
        fragmentManager: FragmentManager,
        requestId: Int,
        vararg permissions: String
    ): PermissionResult {

        // The switch to Main is needed because the fragment lookup, commitNow and the request go
        // through the FragmentManager; when withContext returns, the caller resumes on its own
        // dispatcher.
        return withContext(Dispatchers.Main) { requestPermissionsFromUserOnMain(fragmentManager, requestId, permissions) }
    }

    /**
     * Finds the [PermissionFragment] under TAG in fragmentManager, or adds one, and suspends until
     * it has the answer for requestId. Must run on the main thread.
     */
    private suspend fun requestPermissionsFromUserOnMain(
        fragmentManager: FragmentManager,
        requestId: Int,
        permissions: Array<out String>
    ): PermissionResult {
        // commitNow runs the add synchronously, so a newly created fragment is already attached
        // when request is called on it on the next line.
        val fragment = fragmentManager.findFragmentByTag(TAG) as? PermissionFragment
            ?: PermissionFragment().also { fragmentManager.beginTransaction().add(it, TAG).commitNow() }
        return fragment.request(requestId, permissions)
    }

    /**
     * Requests the permissions and calls the listener that matches the result. A due rationale
     * goes to showRationaleListener, unless autoRequestIfDeniedPreviously is set: then the same
     * request is made once more, and that one goes to the system.
     */
    private suspend fun handlePermissionRequest(
        fragmentManager: FragmentManager,
        requestId: Int,
        permissions: Array<out String>,
        grantedListener: (requestCode: Int) -> Unit,
        deniedListener: (requestCode: Int, permissions: List<String>) -> Unit,
        deniedPermanentlyListener: (requestCode: Int, permissions: List<String>) -> Unit,
        autoRequestIfDeniedPreviously: Boolean,
        showRationaleListener: (requestCode: Int) -> Unit
    ) {
        // For example, with autoRequestIfDeniedPreviously true and a first result of ShowRational,
        // the nested call runs with false; if that result is ShowRational again,
        // showRationaleListener gets requestId, so at most two requests are made per call.
        when (val result = requestPermissionsFromUser(fragmentManager, requestId, *permissions)) {
            is PermissionResult.PermissionGranted -> grantedListener(requestId)
            is PermissionResult.PermissionDenied -> deniedListener(requestId, result.deniedPermissions)
            is PermissionResult.PermissionDeniedPermanently ->
                deniedPermanentlyListener(requestId, result.permanentlyDeniedPermissions)
            is PermissionResult.ShowRational ->
                if (autoRequestIfDeniedPreviously) {
                    handlePermissionRequest(
                        fragmentManager, requestId, permissions, grantedListener, deniedListener,
                        deniedPermanentlyListener, false, showRationaleListener
                    )
                } else {
                    showRationaleListener(requestId)
                }
        }
    }

    private fun showRationale(
        activity: AppCompatActivity,
        titleText: String?,
        titleResId: Int?,
        msgText: String?,
        msgResId: Int?,
        requestId: Int,
        permissionListener: PermissionResultListener,
        vararg permissions: String
    ) {
        // Literal text takes priority over the resource id. If both are null this throws, and the
        // rationale callback that invoked it logs the exception.
        val title = titleText ?: titleResId?.let { activity.resources.getString(titleResId) }
        ?: throw Exception("Please provide either rationaleTitleText or rationaleTitleResId!")

        val message = msgText ?: msgResId?.let { activity.resources.getString(msgResId) }
        ?: throw Exception("Please provide either rationaleMessage or rationaleResId!")

        val callback = RationaleClickListener(activity, requestId, permissionListener, permissions)
        val cancelCallback = RationaleCancelListener(permissionListener, requestId)

        // The rationale callback runs on coroutineScope's Default dispatcher, so the dialog is
        // launched on a new MainScope to reach the main thread; the launch is not tied to
        // coroutineScope.
        MainScope().launch {
            activity.showRationaleDialog(title, message, callback, cancelCallback)
        }
    }
}
