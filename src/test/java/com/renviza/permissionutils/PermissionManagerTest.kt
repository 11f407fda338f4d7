/*
 * Drives PermissionManager's request overloads against a Robolectric activity or fragment and
 * plays the user's answers. Suspend requests run on a background coroutine, while listener and
 * lambda requests report through the same listener. Every outcome becomes a string in events. The
 * test thread pumps the main looper until a request or dialog appears, answers it with chosen
 * grant results and rationale state, and then asserts on events in order. Each test checks one
 * path: an immediate grant, a rationale report, a dialog button, an interrupted answer or a logged
 * error.
 */
package com.renviza.permissionutils

import android.Manifest.permission.CAMERA
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The user and the system are played through Robolectric; every outcome is recorded in [events]. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Written from Dispatchers.Default coroutines and the main thread while the test thread reads,
     * so a concurrent list is used.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val listener = object : PermissionListener {
        override fun onPermissionGranted(requestCode: Int) {
            events += "granted $requestCode"
        }

        override fun onPermissionDenied(requestCode: Int, deniedPermissions: List<String>) {
            events += "denied $requestCode $deniedPermissions"
        }

        override fun onPermissionDeniedPermanently(requestCode: Int, permanentlyDeniedPermissions: List<String>) {
            events += "permanently $requestCode $permanentlyDeniedPermissions"
        }

        override fun onShowRational(requestCode: Int) {
            events += "rationale $requestCode"
        }
    }

    /**
     * Polls up to 1000 times, idling the main looper so posted work runs, then sleeping 10 ms. It
     * returns the first non-null value or fails with the events seen so far.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer; events: $events")
    }

    /**
     * Waits for the oldest event and consumes it, so successive calls see events in the order they
     * happened.
     */
    private fun nextEvent(): String = await { events.firstOrNull() }.also { events.removeAt(0) }

    private fun rationaleDue(due: Boolean) =
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, due)

    /** Answers the system's request; rationaleAfter is what the system then says of CAMERA. */
    private fun answer(rationaleAfter: Boolean, vararg grantResults: Int) {
        val request = await { shadowOf(activity).lastRequestedPermission }
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // Set before delivering the answer, because the fragment asks about the rationale after
        // the denial: false with a denial gives a permanent result.
        rationaleDue(rationaleAfter)
        // No grant results means an empty permission array too, mimicking an interrupted request.
        val permissions = if (grantResults.isEmpty()) arrayOf() else request.requestedPermissions
        activity.onRequestPermissionsResult(request.requestCode, permissions, grantResults)
    }

    /**
     * Runs the suspend API off the test thread so that thread stays free to answer. Each
     * PermissionResult is mapped to the matching listener call, so all tests share the same event
     * strings.
     */
    private fun suspendRequest(request: suspend PermissionManager.() -> PermissionResult) {
        CoroutineScope(Dispatchers.Default).launch {
            when (val result = PermissionManager.request()) {
                is PermissionResult.PermissionGranted -> listener.onPermissionGranted(result.requestCode)
                is PermissionResult.PermissionDenied -> listener.onPermissionDenied(result.requestCode, result.deniedPermissions)
                is PermissionResult.PermissionDeniedPermanently ->
                    listener.onPermissionDeniedPermanently(result.requestCode, result.permanentlyDeniedPermissions)
                is PermissionResult.ShowRational -> listener.onShowRational(result.requestCode)
            }
        }
    }

    /**
     * commitNow attaches the fragment synchronously, so it is added to the activity before any
     * request uses it.
     */
    private fun hostFragment() = Fragment().also {
        activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow()
    }

    /**
     * Null until a dialog has been shown, so await keeps polling.
     */
    private fun dialog() = await { ShadowDialog.getLatestDialog() as AlertDialog? }

    @Test
    fun activityCoroutineRequestAsksTheSystem() {
        suspendRequest { activity.requestPermissionsAsync(1, arrayOf(CAMERA)) }
        answer(false, PERMISSION_GRANTED)
        assertEquals("granted 1", nextEvent())
    }

    @Test
    fun fragmentCoroutineRequestReportsDenied() {
        val fragment = hostFragment()
        suspendRequest { fragment.requestPermissionsAsync(2, arrayOf(CAMERA)) }
        // The rationale is still due after the denial, so the result is a plain denial, not a
        // permanent one.
        answer(true, PERMISSION_DENIED)
        assertEquals("denied 2 [$CAMERA]", nextEvent())
    }

    @Test
    fun activityLambdasReportRationaleOrAskAgainOnRationale() {
        rationaleDue(true)
        with(PermissionManager) {
            // With the boolean argument false, the rationale is reported and nothing reaches the
            // system.
            activity.requestPermissionsAsync(3, listener::onPermissionGranted, listener::onPermissionDenied,
                listener::onPermissionDeniedPermanently, listener::onShowRational, false, CAMERA)
            assertEquals("rationale 3", nextEvent())
            assertNull(shadowOf(activity).lastRequestedPermission)
            // With true, id 33 goes to the system although the rationale is still due.
            activity.requestPermissionsAsync(33, listener::onPermissionGranted, listener::onPermissionDenied,
                listener::onPermissionDeniedPermanently, listener::onShowRational, true, CAMERA)
        }
        answer(true, PERMISSION_GRANTED)
        assertEquals("granted 33", nextEvent())
    }

    @Test
    fun fragmentLambdasAskTheSystemOnRationaleByDefault() {
        val fragment = hostFragment()
        rationaleDue(true)
        with(PermissionManager) {
            // No boolean is passed, and the request still reaches the system despite the due
            // rationale.
            fragment.requestPermissionsAsync(4, listener::onPermissionGranted, listener::onPermissionDenied,
                listener::onPermissionDeniedPermanently, listener::onShowRational, permissions = arrayOf(CAMERA))
        }
        answer(true, PERMISSION_DENIED)
        assertEquals("denied 4 [$CAMERA]", nextEvent())
    }

    @Test
    fun activityListenerHearsRationaleThenPermanentDenial() {
        rationaleDue(true)
        activity.requestPermissionsAsync(5, listener, CAMERA)
        assertEquals("rationale 5", nextEvent())
        // The rationale was reported for id 5, so this request goes to the system.
        with(PermissionManager) { activity.requestPermissionsAsync(5, listener, CAMERA) }
        // The rationale is no longer due after this denial, so it counts as permanent.
        answer(false, PERMISSION_DENIED)
        assertEquals("permanently 5 [$CAMERA]", nextEvent())
    }

    @Test
    fun fragmentListenerHearsRationaleThenGranted() {
        val fragment = hostFragment()
        rationaleDue(true)
        with(PermissionManager) { fragment.requestPermissionsAsync(6, listener, CAMERA) }
        assertEquals("rationale 6", nextEvent())
        fragment.requestPermissionsAsync(6, listener, CAMERA)
        answer(true, PERMISSION_GRANTED)
        assertEquals("granted 6", nextEvent())
    }

    @Test
    fun listRequestShowsRationaleDialogWhoseAllowAsksTheSystem() {
        rationaleDue(true)
        with(PermissionManager) {
            // A list overload with title and message text answers a due rationale with an
            // AlertDialog instead of asking.
            activity.requestPermissionsAsync(7, listOf(CAMERA), listener, "Camera", "To take photos")
        }
        // The positive button is what sends the request on to the system.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answer(true, PERMISSION_GRANTED)
        assertEquals("granted 7", nextEvent())
    }

    @Test
    fun listLambdasDialogFromResourceIdsWhoseDenyIsPermanent() {
        rationaleDue(true)
        with(PermissionManager) {
            activity.requestPermissionsAsync(8, listOf(CAMERA), listener::onPermissionGranted,
                listener::onPermissionDenied, listener::onPermissionDeniedPermanently,
                rationaleTitleResId = android.R.string.ok, rationaleMessageResId = android.R.string.cancel)
        }
        val dialog = dialog()
        // The resource ids resolve to the framework strings OK and Cancel, read back from the
        // dialog's title and message views.
        assertEquals("OK", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Cancel", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Denying in the dialog reports a permanent denial with an empty list and never asks the
        // system.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("permanently 8 []", nextEvent())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun listRequestCallsTheCallersRationaleLambda() {
        rationaleDue(true)
        // The caller's own rationale lambda receives the id in place of a dialog or a system
        // request.
        activity.requestPermissionsAsync(9, listener, { events += "own rationale $it" }, listOf(CAMERA))
        assertEquals("own rationale 9", nextEvent())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun grantedPermissionsAreAnsweredWithoutAsking() {
        // Because CAMERA is already granted, the rationale state is never consulted and no request
        // is made.
        shadowOf(activity.application).grantPermissions(CAMERA)
        rationaleDue(true)
        suspendRequest { activity.requestPermissionsAsync(10, arrayOf(CAMERA)) }
        assertEquals("granted 10", nextEvent())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun anInterruptedRequestCountsAsDenied() {
        suspendRequest { activity.requestPermissionsAsync(11, arrayOf(CAMERA)) }
        // Only the request code comes back, so CAMERA counts as denied.
        answer(true)
        assertEquals("denied 11 [$CAMERA]", nextEvent())
    }

    @Test
    fun rationaleDialogCancelIsPermanentAndAMissingTitleIsLoggedWithoutCrashing() {
        rationaleDue(true)
        with(PermissionManager) {
            activity.requestPermissionsAsync(12, listOf(CAMERA), listener, "Camera", "To take photos")
            // Cancelling the dialog is reported like pressing deny.
            dialog().cancel()
            assertEquals("permanently 12 []", nextEvent())
            // Reset so getLatestDialog below sees only dialogs shown after this point.
            ShadowDialog.reset()

            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // Any uncaught exception, on any thread, becomes an event instead of ending the run,
            // and the previous handler is restored in finally.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> events += "crash ${e.message}" }
            try {
                // Without a title, the request logs an error, shows no dialog and reports nothing,
                // which the next asserts check.
                activity.requestPermissionsAsync(13, listOf(CAMERA), listener, rationaleMessage = "To take photos")
                val logged = await { ShadowLog.getLogsForTag("PermissionManager").firstOrNull() }
                assertEquals("Please provide either rationaleTitleText or rationaleTitleResId!", logged.msg)
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(previous)
            }
            assertEquals(listOf<String>(), events)
            assertNull(ShadowDialog.getLatestDialog())

            // A failed request leaves the manager able to show the next dialog.
            activity.requestPermissionsAsync(14, listOf(CAMERA), listener, "Camera", "To take photos")
            assertEquals(true, dialog().isShowing)
        }
    }
}
