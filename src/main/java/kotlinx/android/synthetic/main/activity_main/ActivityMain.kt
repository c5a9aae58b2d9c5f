// Written by hand in place of the view accessors that kotlin-android-extensions generated for res/layout/activity_main.xml.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageView
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.global.gym.software.R

/**
 * Each access runs a fresh findViewById lookup with no caching, and the !! throws
 * NullPointerException if the current content view has no view with that id, for example before
 * setContentView.
 */
val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
/**
 * Same lookup rule as webView, for the splash image.
 */
val Activity.splashImage: ImageView get() = findViewById<ImageView>(R.id.splashImage)!!
/**
 * Same lookup rule as webView, for the pull-to-refresh container around the WebView.
 */
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
