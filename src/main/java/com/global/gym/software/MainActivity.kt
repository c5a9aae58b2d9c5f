/*
 * Shows a web app in a WebView behind a splash image, keeping links on the configured host inside
 * the view and handing all others to the system. onCreate sets up the settings and both clients,
 * then loads the home address. The splash gives way to the page when onPageFinished runs, or when
 * a five-second timer finds isLoaded already set. Runtime permissions are asked for after each
 * page load, and the page's camera requests go through a confirm dialog. A page's file chooser
 * opens a system document picker, and its callback waits in uploadCallback until onActivityResult
 * answers it.
 */
package com.global.gym.software

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Only onPageFinished sets this; the delayed check in onCreate reads it.
     */
    private var isLoaded = false
    val TAG = ">>>>>>>>>>>"
    /**
     * Holds the pending file chooser's callback between onShowFileChooser and onActivityResult,
     * which answers it once and then clears it.
     */
    var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Shared by the picker launch and the chooser's permission requests; onActivityResult matches
     * on it, while onRequestPermissionsResult passes it to super.
     */
    val fileRequestCode = 5847
    /**
     * Marks requests made by checkPermissions, so onRequestPermissionsResult can tell them apart
     * from others.
     */
    private val permissionRequestCode = 1241

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The page stays hidden and the splash stays up until the first load finishes.
        webView.visibility = View.GONE
        splashImage.visibility = View.VISIBLE
        initWebViewSettings()
        webView.webViewClient = getWebViewClient()
        webView.webChromeClient = getWebChromeClient()
        webView.loadUrl(HOME_URL)

        // After 5000 ms, the swap happens only if the first load has already finished; otherwise
        // this does nothing and onPageFinished makes the swap itself.
        Handler().postDelayed({
            if (isLoaded) {
                webView.visibility = View.VISIBLE
                splashImage.visibility = View.GONE
                checkPermissions()
            }
        }, 5000)

        // Pull-to-refresh reloads the page, and onPageFinished stops the spinner afterwards.
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }
    }

    /**
     * Asks for at most one group per call: all four permissions if either storage one is missing,
     * else camera alone, else the microphone alone. With everything granted it does nothing.
     * Because onPageFinished calls this after every load, later loads can ask for the next
     * permission still missing.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
       )
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                permissionRequestCode
            )
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                permissionRequestCode
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only a denial of the first entry, where the system still advises showing a
            // rationale, reruns checkPermissions. A grant, a cancelled dialog (empty results), or
            // a denial with no rationale advised ends the chain here.
            permissionRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0].orEmpty())
            ) {
                checkPermissions()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun initWebViewSettings() {

        webView.settings.apply {
            domStorageEnabled = true
            // Script and DOM storage are on, so the page's scripts run and can keep local data.
            javaScriptEnabled = true
            blockNetworkImage = false
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            // Zoom is off in all three settings, so the page keeps its own scale.
            builtInZoomControls = false
            setSupportZoom(false)
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
        }
        // Lets media start without a tap on the page.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.setAppCacheEnabled(true)
        // mixedContentMode only exists from Lollipop onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }

    private fun getWebViewClient() = object : WebViewClient() {
        // A host stays in the WebView if it equals HOST or ends with "." plus HOST. For example,
        // "a." + HOST stays, while "x" + HOST (no dot) and HOST + ".org" go to the system.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Pages of the own site stay in the WebView, everything else opens externally
            val host = url?.let { Uri.parse(it).host }
            if (host != null &&
                (host.equals(HOST, ignoreCase = true) || host.endsWith(".$HOST", ignoreCase = true))
            ) {
                return false
            }
            // Any other link goes to whatever app handles ACTION_VIEW for that URI.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no app handles this link: the page stays as it is
            }
            // Returning true means the WebView never loads the link itself, even when no app took
            // it.
            return true
        }

        // Runs after every finished load, including reloads and the error page. It shows the page,
        // asks for missing permissions, ends the refresh spinner and sets isLoaded.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            webView.visibility = View.VISIBLE
            splashImage.visibility = View.GONE
            checkPermissions()
            swipeRefresh.isRefreshing = false
            isLoaded = true
        }

        override fun onReceivedError(
            webView: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // Swaps in the bundled error page. Its own load reaches onPageFinished too, so the
            // splash is removed anyway.
            webView.loadUrl("file:///android_asset/error.html")
        }
    }

    private fun getWebChromeClient() = object : WebChromeClient() {

        // If any requested resource is video capture, a dialog asks the user, and the whole
        // request is granted or denied on the answer. A request without video capture is denied at
        // once.
        override fun onPermissionRequest(request: PermissionRequest?) {
            request?.resources?.apply {
                forEach {
                    if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Allow Permission to camera")
                            .setPositiveButton("Allow", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    // this@apply is the full resources array, so audio asked for
                                    // together with video is granted as well.
                                    request?.grant(this@apply)
                                    Log.d(TAG, "Granted")

                                }

                            })
                            .setNegativeButton("Deny", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    request?.deny()
                                    Log.d(TAG, "Denied")
                                }

                            })
                            .create()
                            .show()
                        // Leaves onPermissionRequest, not just the loop, so the deny below does
                        // not run while the dialog is open.
                        return
                    }
                }
            }
            request?.deny()
        }

        // Requests any missing storage or camera permission under fileRequestCode, then opens the
        // picker at once without waiting for the answer.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )

            // All three are asked for only when both write-storage and camera are missing;
            // otherwise only the missing one of the two is asked for.
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this@MainActivity, permissions, fileRequestCode)
            } else if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                    ), fileRequestCode
                )
            } else if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.CAMERA), fileRequestCode
                )
            }
            if (uploadCallback != null) {
                uploadCallback = null
                uploadCallback?.onReceiveValue(null)
            }
            // Returning true below commits to answering this callback, which happens in
            // onActivityResult.
            uploadCallback = filePathCallback
            var type: String? =
                fileChooserParams?.acceptTypes?.let {
                    var pickType = ""
                    for (mimeType in it) {
                        pickType = if (pickType.isEmpty()) mimeType else "*/*"
                    }
                    pickType
                }
            // No params, an empty list or an empty single type all fall back to images.
            if (type.isNullOrEmpty()) {
                type = "image/*"
            }
            Log.d(">>>>>>>>", "PICK TYPE: $type")

            // The picker only offers documents that can be opened as streams, and EXTRA_MIME_TYPES
            // passes the page's full accept list to it.
            val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type)
                putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams?.acceptTypes)
            }
            // The picker is wrapped in a chooser, and its result returns to onActivityResult under
            // fileRequestCode.
            val chooser = Intent(Intent.ACTION_CHOOSER)
            chooser.putExtra(Intent.EXTRA_INTENT, picker)
            this@MainActivity.startActivityForResult(chooser, fileRequestCode)
            return true
        }
    }

    /**
     * On RESULT_OK, the single data URI is wrapped in a one-element array. A cancel, or a result
     * without data, hands null to the page, meaning no file. Either way the callback is then
     * cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == fileRequestCode) {
            var uris: Array<Uri>? = null
            if (RESULT_OK == resultCode) {
                // If no chooser is pending on success, it returns early.
                if (null == uploadCallback) {
                    return
                }
                uris = intent?.dataString?.let { arrayOf(Uri.parse(it)) }
            }
            uploadCallback?.onReceiveValue(uris)
            uploadCallback = null
        } else super.onActivityResult(requestCode, resultCode, intent)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp
        val storageDirectory: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val webViewDirectory = File(storageDirectory, "WebView")
        if (!webViewDirectory.exists() && !webViewDirectory.mkdirs()) {
            Log.d(TAG, "Oops! Failed create WebView directory")
            return null
        }
        return File.createTempFile(imageFileName, ".jpg", webViewDirectory)
    }

    /**
     * Back steps through the WebView's history first. Only at the start of that history does the
     * activity's own back handling run.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

}
