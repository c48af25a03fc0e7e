/*
 * Holds the shared Robolectric helpers and the launcher test. openSection turns a click in
 * MainActivity into a fully started ViewActivity, and webView and loadedUrl read what that
 * activity's WebView last loaded, so both test classes check start pages the same way.
 */
package com.lannolio.helper

import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each start URL ends with its sponsornumber parameter, and the tests append AppSettings.userID,
 * so an ID of 1001 makes the URL end in "sponsornumber=1001".
 */
const val CATALOG_URL = "https://faberlic.com/index.php?option=com_flippingbook&view=catalog&sponsornumber="
const val WELCOME_URL = "https://faberlic.com/index.php?option=com_content&view=service&layout=content&content=welcome&sponsornumber="
const val LOGIN_URL = "https://faberlic.com/index.php?option=com_user&view=login&sponsornumber="

/** Starts the launcher as Android would, clicks a section's button and opens the activity it started. */
fun openSection(buttonId: Int): ViewActivity {
    // setup() runs create, start and resume, so onCreate has wired the buttons before the click.
    val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    launcher.findViewById<Button>(buttonId).performClick()
    // The click only records the Intent on the shadow; nextStartedActivity takes it from the
    // queue, and building ViewActivity from it carries the actionType extra across.
    val started = shadowOf(launcher).nextStartedActivity
    return Robolectric.buildActivity(ViewActivity::class.java, started).setup().get()
}

fun ViewActivity.webView(): WebView = findViewById(R.id.webView)

/**
 * This is the argument of the most recent loadUrl, so any later load replaces it, javascript: URLs
 * included, not only the start page.
 */
fun ViewActivity.loadedUrl(): String = shadowOf(webView()).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensEachSectionWithItsTitleAndStartPage() {
        // AppSettings is a process-wide object, so this ID stays set for later tests unless they
        // set it again.
        AppSettings.userID = "1001"
        listOf(
            Triple(R.id.catalogButton, R.string.catalog_title, CATALOG_URL),
            Triple(R.id.dashboardButton, R.string.dashboard_title, WELCOME_URL),
            Triple(R.id.clientButton, R.string.client_title, LOGIN_URL)
        ).forEach { (buttonId, titleId, startUrl) ->
            val activity = openSection(buttonId)
            // Each button must give its activity the title from its own string resource.
            assertEquals(activity.getString(titleId), activity.title.toString())
            assertEquals(startUrl + "1001", activity.loadedUrl())
        }
    }
}
