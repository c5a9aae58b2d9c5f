package com.global.gym.software

import android.view.View
import android.webkit.WebView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val web = shadowOf(activity.webView)

    @Test
    fun launchShowsSplashAndLoadsHome() {
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.splashImage.visibility)
        assertEquals(HOME_URL, web.lastLoadedUrl)
    }
}
