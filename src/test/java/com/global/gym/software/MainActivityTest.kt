/*
 * Robolectric tests that drive MainActivity by calling the callbacks of its WebView's clients and
 * its activity methods directly, the way the WebView and Android would. They then check what the
 * activity did: view visibility, loaded URLs, permission requests, started intents, and reload and
 * back calls. They read all of this from the shadows of the WebView, the activity and the
 * application. Where the activity posts work, the main looper is idled before any assertion.
 */
package com.global.gym.software

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so every test starts from a freshly created, started
     * and resumed activity.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * The WebView shadow records the last loaded URL, reload and goBack counts, and the clients
     * the activity installed.
     */
    private val web = shadowOf(activity.webView)
    /**
     * A getter, so the chrome client is read at each use rather than once when the field is built.
     */
    private val chrome get() = web.webChromeClient

    @Test
    fun launchShowsSplashAndLoadsHome() {
        // Until a page finishes loading, the splash image is shown and the WebView stays hidden.
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.splashImage.visibility)
        with(activity.webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess)
            assertFalse(supportZoom() || builtInZoomControls)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertEquals(HOME_URL, web.lastLoadedUrl)
    }

    @Test
    fun pageLoadedShowsItAndAsksStorageThenCamera() {
        // Turned on first so the later assertion proves that onPageFinished stops the spinner.
        activity.swipeRefresh.isRefreshing = true
        web.webViewClient.onPageFinished(activity.webView, HOME_URL)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.splashImage.visibility)
        assertFalse(activity.swipeRefresh.isRefreshing)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Lets any delayed work the activity posted, up to five seconds out, run before the
        // storage grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        shadowOf(activity.application).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        web.webViewClient.onPageFinished(activity.webView, HOME_URL)
        // With storage granted, the next finished page asks for exactly the camera and nothing
        // else.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun permissionAnswers() {
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // A denial under fileRequestCode must not trigger another request.
        activity.onRequestPermissionsResult(activity.fileRequestCode, arrayOf(Manifest.permission.CAMERA), denied)
        // Empty arrays, as for an interrupted request, must not trigger another request either.
        activity.onRequestPermissionsResult(1241, arrayOf(), intArrayOf())
        // denied for good ("don't ask again", or not grantable): no more asking
        activity.onRequestPermissionsResult(1241, arrayOf(Manifest.permission.CAMERA), denied)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Once a rationale should be shown, a denial under 1241 asks again with the same request
        // code.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.onRequestPermissionsResult(1241, arrayOf(Manifest.permission.CAMERA), denied)
        assertEquals(1241, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun pullToRefreshReloads() {
        val t = SystemClock.uptimeMillis()
        // Pairs of action and y: down at 0, a small move, a move far past the trigger distance,
        // then up, all at x 10.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            activity.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        }
        // Robolectric draws no frames: end the spinner's animation as a frame would
        val spinner = (0 until activity.swipeRefresh.childCount).map { activity.swipeRefresh.getChildAt(it) }
            .first { it !== activity.webView }
        // onAnimationEnd is protected, so it is called through reflection; ending the spinner's
        // animation fires the refresh listener.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun ownHostStaysOtherLinksOpenOutside() {
        val client = web.webViewClient
        // Returning false lets the WebView load the page's own host and its subdomains itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://$HOST/classes"))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://shop.$HOST/"))
        // Other hosts are consumed and handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://maps.example/gym"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/gym", started.dataString)
        // From here, starting an activity that no app resolves throws, so the custom scheme must
        // still be consumed without the exception escaping.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "gymapp:pass"))
    }

    @Test
    fun loadErrorShowsBundledPage() {
        web.webViewClient.onReceivedError(activity.webView, -2, "offline", HOME_URL)
        assertEquals("file:///android_asset/error.html", web.lastLoadedUrl)
        // open throws if error.html is missing, so this proves the asset is bundled.
        activity.assets.open("error.html").close()
    }

    @Test
    fun cameraRequestAllowedOrDenied() {
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            // The stub records the answer: null while unanswered, the granted resources on grant,
            // and an empty array on deny.
            val request = object : PermissionRequest() {
                var answer: Array<String>? = null
                override fun getOrigin() = Uri.parse(HOME_URL)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = resources }
                override fun deny() { answer = emptyArray() }
            }
            chrome.onPermissionRequest(request)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Runs the click handling posted to the main looper before the answer is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val granted = if (button == AlertDialog.BUTTON_POSITIVE) request.resources else emptyArray()
            assertArrayEquals(granted, request.answer)
        }
    }

    @Test
    fun uploadGivesPickedFileOrNull() {
        val picked = Uri.parse("content://media/external/images/media/7")
        for ((result, expected) in listOf(Activity.RESULT_OK to arrayOf(picked), Activity.RESULT_CANCELED to null)) {
            // Starts non-null so that a null callback for a cancel is told apart from no callback
            // at all.
            var received: Array<Uri>? = arrayOf()
            // Returning true means the activity will call the callback itself.
            assertTrue(chrome.onShowFileChooser(activity.webView, { received = it }, null))
            assertEquals(activity.fileRequestCode, shadowOf(activity).lastRequestedPermission.requestCode)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(activity.fileRequestCode, chooser.requestCode)
            // The chooser wraps the open-document picker in EXTRA_INTENT.
            val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(activity).receiveResult(chooser.intent, result, Intent().setData(picked))
            assertArrayEquals(expected, received)
        }
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        // With history, back goes one page back and the activity stays open.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        // Without history, goBack is not called again and the activity finishes instead.
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
