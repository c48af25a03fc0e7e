/*
 * Calls ViewActivity's WebView callbacks directly through Robolectric shadows to check routing and
 * page handling. Each test opens a section with openSection, then calls the WebViewClient captured
 * on the shadow as WebView would, and reads the outcome from the last loaded URL, started
 * activities, shared preferences, alerts, toasts or the overlay's visibility. State that must last
 * across several openSection calls within one test, such as the saved catalog page and the login
 * flag, lives in the "PREFS" preferences and in cookies.
 */
package com.lannolio.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewActivityTest {
    /**
     * This reads whatever client is set on the activity's current WebView, so after a rebuild it
     * follows the new view, which the renderer-crash test relies on.
     */
    private fun ViewActivity.client(): WebViewClient = shadowOf(webView()).webViewClient

    /**
     * The file name and mode must match what ViewActivity uses, or the saved-page and login-flag
     * checks read an empty store and get their defaults.
     */
    private fun ViewActivity.prefs() = getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    /**
     * Every fake request claims the main frame, a GET and a user gesture, so outcomes in these
     * tests depend on the URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means ViewActivity handled the link itself by loading a rewritten URL or starting
     * another app; false means the WebView loads it, or an error alert was shown.
     */
    private fun ViewActivity.route(url: String) = client().shouldOverrideUrlLoading(webView(), request(url))

    /**
     * The cast throws if no alert dialog has been shown yet.
     */
    private fun latestAlertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()

    @Test
    fun catalogSavesFinishedSitePagesAndResumesTheLastOne() {
        // AppSettings.userID is global, so tests that compare start URLs set it first.
        AppSettings.userID = "42"
        val activity = openSection(R.id.catalogButton)
        assertEquals(CATALOG_URL + "42", activity.loadedUrl())

        activity.client().onPageFinished(activity.webView(), "https://faberlic.com/catalog/7")
        // Only the first of these three pages is kept under "CATALOG": the register page and the
        // page on another host are skipped.
        activity.client().onPageFinished(activity.webView(), "https://faberlic.com/register")
        activity.client().onPageFinished(activity.webView(), "https://example.com/elsewhere")
        assertEquals("https://faberlic.com/catalog/7", activity.prefs().getString("CATALOG", null))

        // A new catalog activity resumes at the saved page instead of the sponsor start URL.
        assertEquals("https://faberlic.com/catalog/7", openSection(R.id.catalogButton).loadedUrl())
    }

    @Test
    fun dashboardAlwaysOpensTheWelcomePage() {
        AppSettings.userID = "42"
        val activity = openSection(R.id.dashboardButton)
        activity.client().onPageFinished(activity.webView(), "https://faberlic.com/news")

        // Unlike the catalog, the dashboard resumes nothing and opens the welcome page with the
        // current ID.
        assertEquals(WELCOME_URL + "42", openSection(R.id.dashboardButton).loadedUrl())
    }

    @Test
    fun loggedOutClientIsSentToLoginAndBackThenCloses() {
        AppSettings.userID = "42"
        val activity = openSection(R.id.clientButton)
        val webView = activity.webView()
        // The client section must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        CookieManager.getInstance().setCookie("https://faberlic.com/", "uem_user_login=5")
        activity.client().onPageFinished(webView, "https://faberlic.com/")
        assertTrue(activity.prefs().getBoolean("is_user_logged", false))
        // This is still the start page, because finishing a page with the login cookie present
        // sets the flag but starts no new load.
        assertEquals(LOGIN_URL + "42", activity.loadedUrl())

        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().setCookie("https://faberlic.com/", "PHPSESSID=9")
        // Two history entries would let back go back, which the end of this test relies on.
        shadowOf(webView).pushEntryToHistory("https://faberlic.com/office")
        shadowOf(webView).pushEntryToHistory("https://faberlic.com/office/main")
        webView.loadUrl("https://faberlic.com/office/main")
        // Without the login cookie, finishing an office page clears the flag and loads the login
        // start page again.
        activity.client().onPageFinished(webView, "https://faberlic.com/office/main")
        assertFalse(activity.prefs().getBoolean("is_user_logged", true))
        assertEquals(LOGIN_URL + "42", activity.loadedUrl())

        // In this logged-out client state, back closes the activity without going back, even with
        // two history entries.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksAreRoutedByKind() {
        val activity = openSection(R.id.catalogButton)
        val started = { shadowOf(activity).nextStartedActivity }

        // http is rewritten to https everywhere in the link, query included, and the activity
        // loads the result itself, hence true.
        assertTrue(activity.route("http://faberlic.com/news?back=http://faberlic.com/"))
        assertEquals("https://faberlic.com/news?back=https://faberlic.com/", activity.loadedUrl())
        // The /1 path is replaced by the site root.
        assertTrue(activity.route("https://faberlic.com/1"))
        assertEquals("https://faberlic.com/", activity.loadedUrl())

        val article = "https://faberlic.com/index.php?option=com_content&view=article&id=232619"
        // Article pages and PDFs leave the WebView: each one starts an outside activity with the
        // link as its data.
        assertTrue(activity.route(article))
        assertEquals(Uri.parse(article), started().data)
        assertTrue(activity.route("https://faberlic.com/price.pdf"))
        assertEquals(Uri.parse("https://faberlic.com/price.pdf"), started().data)

        // An intent: link is parsed and stripped before launch: its scheme becomes the data URI's
        // scheme, BROWSABLE is added, and the explicit component and selector are dropped, so only
        // apps that accept browsable links can receive it.
        assertTrue(activity.route("intent://pay#Intent;scheme=bankapp;component=com.bank/.Pay;SEL;action=x;end"))
        val payment = started()
        assertEquals(Uri.parse("bankapp://pay"), payment.data)
        assertTrue(payment.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(payment.component)
        assertNull(payment.selector)

        // Ordinary site pages return false and start nothing, leaving the WebView to load them.
        assertFalse(activity.route("https://faberlic.com/catalog/7"))
        assertNull(started())
    }

    @Test
    fun badOrUnopenableLinksShowTheErrorAlert() {
        val activity = openSection(R.id.catalogButton)
        // An intent link with an extra of unknown type fails to parse and shows the wrong-URI
        // alert.
        assertFalse(activity.route("intent://pay#Intent;X.unknown=1;end"))
        assertEquals(activity.getString(R.string.wrongUriError), latestAlertMessage())

        // From here Robolectric starts only activities that some app resolves, so every external
        // launch fails.
        shadowOf(activity.application).checkActivities(true)
        // A non-web scheme with no handler shows the payment-app alert, while a failed PDF launch
        // shows the error title, a colon and the failure details.
        assertFalse(activity.route("tg://resolve?domain=pay"))
        assertEquals(activity.getString(R.string.noPaymentAppError), latestAlertMessage())
        assertFalse(activity.route("https://faberlic.com/price.pdf"))
        assertTrue(latestAlertMessage().startsWith(activity.getString(R.string.errorTitle) + ": "))
    }

    @Test
    fun hiddenPagesGetTheScriptAndTheOverlayUntilThreeSecondsAfterFinish() {
        val activity = openSection(R.id.catalogButton)
        val waitLayout = activity.findViewById<View>(R.id.waitLayout)
        // Before any page loads, the start URL already carries the app_banner_hide=1 cookie and
        // the wait overlay is showing.
        assertTrue(CookieManager.getInstance().getCookie(activity.loadedUrl()).contains("app_banner_hide=1"))
        assertEquals(View.VISIBLE, waitLayout.visibility)

        activity.client().onPageStarted(activity.webView(), "https://faberlic.com/catalog/7", null)
        // Starting a catalog page injects a script that runs on DOMContentLoaded, loaded as a
        // javascript: URL.
        assertTrue(activity.loadedUrl().startsWith("javascript:document.addEventListener('DOMContentLoaded'"))
        val threadsBefore = Thread.getAllStackTraces().keys
        activity.client().onPageFinished(activity.webView(), "https://faberlic.com/catalog/7")
        // Threads created during onPageFinished that carry the default executor name prefix
        // "pool-" are the ones that hide the overlay later.
        val hideThreads = (Thread.getAllStackTraces().keys - threadsBefore).filter { it.name.startsWith("pool-") }
        shadowOf(Looper.getMainLooper()).idle()
        // The overlay is still up right after finish; it is hidden only after the delay, once the
        // main looper runs the hide step, so the test sleeps past three seconds before idling
        // again.
        assertEquals(View.VISIBLE, waitLayout.visibility)
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, waitLayout.visibility)
        // The thread that hid the overlay ends once it is done.
        hideThreads.forEach { it.join(1000) }
        assertTrue(hideThreads.isNotEmpty() && hideThreads.none { it.isAlive })

        // In the client section only the login and register pages are hidden.
        val client = openSection(R.id.clientButton)
        client.client().onPageStarted(client.webView(), "https://faberlic.com/office", null)
        // The office page is neither login nor register, so starting it loads the login start URL
        // instead of injecting the script.
        assertEquals(LOGIN_URL + AppSettings.userID, client.loadedUrl())
    }

    @Test
    fun registerHistoryEntriesGetTheLockingScript() {
        val activity = openSection(R.id.dashboardButton)
        activity.client().doUpdateVisitedHistory(activity.webView(), "https://faberlic.com/news", false)
        // Only a register history entry gets a script; other entries load nothing new.
        assertFalse(activity.loadedUrl().startsWith("javascript:"))

        activity.client().doUpdateVisitedHistory(activity.webView(), "https://faberlic.com/register?step=1", false)
        // The injected script runs on window.onload and mentions parentNumber.
        assertTrue(activity.loadedUrl().startsWith("javascript:(window.onload"))
        assertTrue(activity.loadedUrl().contains("parentNumber"))
    }

    @Test
    fun onlyNetworkErrorsOfPagesBlankThePage() {
        val activity = openSection(R.id.dashboardButton)
        val startUrl = activity.loadedUrl()
        // Every failure has the same host-lookup code, so only the URL and the description decide
        // the outcome.
        fun fail(url: String, description: String) = activity.client().onReceivedError(
            activity.webView(), request(url), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = description
            })

        fail("https://faberlic.com/app.js", "net::ERR_NAME_NOT_RESOLVED")
        fail("https://facct.ru/track", "net::ERR_CONNECTION_RESET")
        fail("https://faberlic.com/news", "net::ERR_TIMED_OUT")
        shadowOf(Looper.getMainLooper()).idle()
        // A failing site script, a failure on another host and a timed-out page all leave the
        // start page loaded and show no toast.
        assertEquals(startUrl, activity.loadedUrl())
        assertNull(ShadowToast.getTextOfLatestToast())

        fail("https://faberlic.com/news", "net::ERR_ADDRESS_UNREACHABLE")
        shadowOf(Looper.getMainLooper()).idle()
        // An unreachable-address failure on a page blanks the WebView and shows a toast with the
        // no-internet message, a full stop and the raw description.
        assertEquals("about:blank", activity.loadedUrl())
        assertEquals(activity.getString(R.string.noInternetError) + ". net::ERR_ADDRESS_UNREACHABLE",
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rendererCrashRebuildsOnlyTheCurrentWebView() {
        AppSettings.userID = "42"
        val activity = openSection(R.id.dashboardButton)
        val oldWebView = activity.webView()
        // A crash of a view other than the activity's current one returns false; a crash of the
        // current view returns true and rebuilds it.
        assertFalse(activity.client().onRenderProcessGone(WebView(activity), null))
        assertTrue(activity.client().onRenderProcessGone(oldWebView, null))

        val newWebView = activity.webView()
        assertNotSame(oldWebView, newWebView)
        // The old view is destroyed, and the new one is set up like the first: the same chrome
        // client type, JavaScript on, and the section's start page loaded again with the current
        // ID.
        assertTrue(shadowOf(oldWebView).wasDestroyCalled())
        assertTrue(shadowOf(newWebView).webChromeClient is MyWebChromeClient)
        assertTrue(newWebView.settings.javaScriptEnabled)
        assertEquals(WELCOME_URL + "42", activity.loadedUrl())
        // The new view's client takes the next crash.
        assertTrue(activity.client().onRenderProcessGone(newWebView, null))
    }

    @Test
    fun topMenuClosesGoesHomeAndRefreshes() {
        val activity = openSection(R.id.catalogButton)
        val startUrl = activity.loadedUrl()
        activity.webView().loadUrl("https://faberlic.com/catalog/7")
        shadowOf(activity).clickMenuItem(R.id.home_button)
        // Home loads the start URL again instead of going back in history.
        assertEquals(startUrl, activity.loadedUrl())
        shadowOf(activity).clickMenuItem(R.id.refresh_button)
        // Refresh reloads the current page once and leaves the activity open.
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(R.id.close_button)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInHistoryThenCloses() {
        val activity = openSection(R.id.dashboardButton)
        shadowOf(activity.webView()).pushEntryToHistory("https://faberlic.com/a")
        shadowOf(activity.webView()).pushEntryToHistory("https://faberlic.com/b")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries, the first back goes back once and keeps the activity open; the
        // next back finds no history left and finishes it.
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsThePickedFileOrNothingToThePage() {
        val activity = openSection(R.id.clientButton)
        val chromeClient = shadowOf(activity.webView()).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://files/photo.jpg")

        // onShowFileChooser must return true, and the activity it starts for a result is a
        // chooser; the result comes back through the activity to the chrome client.
        assertTrue(chromeClient.onShowFileChooser(activity.webView(), { received.add(it) }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        // An OK result with a data URI hands exactly that one URI to the page's callback.
        assertArrayEquals(arrayOf(picked), received.single())

        chromeClient.onShowFileChooser(activity.webView(), { received.add(it) }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, received.size)
        // A cancelled pick still calls the new callback once, with null.
        assertNull(received[1])
    }
}
