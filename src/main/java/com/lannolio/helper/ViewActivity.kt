/*
 * Hosts a WebView that shows one site section, chosen by the ActionType extra, and steers
 * navigation and alters pages as they load. onCreate finds the views, and initializeViews installs
 * the back handler, the WebViewClient and the settings and picks the start URL. loadCurPage then
 * opens either a fixed URL or the page saved for that section. While pages load, the client
 * reroutes or hands off URLs through processUrlLoading, injects JavaScript that hides page parts
 * while a wait overlay covers the view, and stores the login state and the last page in the PREFS
 * preferences. It rebuilds the whole layout if the renderer dies.
 */
package com.lannolio.helper

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.net.URISyntaxException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ViewActivity : AppCompatActivity() {
    /**
     * These three view fields are reassigned in onRenderProcessGone, so code reaches the current
     * views through the fields at the moment of use.
     */
    private lateinit var webView : WebView
    private lateinit var waitLayout : View
    private lateinit var containerLayout : View
    /**
     * Set from the intent extra in initializeViews; it selects the start URL, whether pages get
     * hidden, the CLIENT login redirect and the preferences key for the saved page.
     */
    private var curActionType : ActionType = ActionType.CATALOG
    /**
     * Section entry URL with the user ID appended; the Home menu item loads it and getCurPageUrl
     * falls back to it when nothing is saved.
     */
    private var startPageUrl: String = ""

    /**
     * Set after onPageFinished forces a logged-out CLIENT user to the login page; the next back
     * press then finishes the activity instead of returning to the page that caused the redirect,
     * and clears the flag.
     */
    private var clearHistory: Boolean = false
    private var lastLoadedPage: String = ""

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        webView = findViewById(R.id.webView)
        waitLayout = findViewById(R.id.waitLayout)
        containerLayout = findViewById(R.id.containerLayout)

        // initializeViews must run before loadCurPage, because it sets curActionType and
        // startPageUrl, which getCurPageUrl reads.
        initializeViews()
        loadCurPage()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (webView.webChromeClient as? MyWebChromeClient)?.onActivityResult(requestCode, resultCode, data)
    }

    private fun initializeViews()
    {
        //ENABLE BACK BUTTON
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true)
            {
                override fun handleOnBackPressed() {
                    // Walks back through WebView history; with no history left, or right after the
                    // forced login redirect, the activity closes.
                    if (webView.canGoBack() && !clearHistory)
                        webView.goBack()
                    else
                    {
                        clearHistory = false
                        finish()
                    }
                }
            })

        webView.webChromeClient = MyWebChromeClient(this)

        // On a renderer crash, initializeViews runs again and builds a fresh client like this one
        // for the new WebView.
        webView.webViewClient = object: WebViewClient()
        {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return super.shouldInterceptRequest(view, request)
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean)
            {
                super.doUpdateVisitedHistory(view, url, isReload)

                // On the register page: select and lock the parent number fields, make cancel/back links go back in history
                if ((url != null) && url.contains("/register") && (view != null))
                {
                    // The two-second timer after window load gives the form time to render before
                    // its fields are queried; fields that are still absent then are left
                    // unchanged. Any URL containing /register, with or without a query, triggers
                    // it.
                    val hijackScript = "(window.onload = function() {setTimeout(function() {\n" +
                            "  var nmbs = document.querySelectorAll('[id=parentNumber]'); if (nmbs.length > 0)  {nmbs[0].click();nmbs[0].disabled = true;}; if (nmbs.length > 1)  {nmbs[1].disabled = true;}\n" +
                            "  document.querySelectorAll('a').forEach((a) => {\n" +
                            "    if ((a.getAttribute('dt') == 'register_cancelBtn') || (a.getAttribute('dt') == 'redirect_redirectBackBtnMobile'))      {a.setAttribute('onclick', 'history.go(-1); return false;')}\n" +
                            "  });}, 2000);})()"
                    view.loadUrl("javascript:" + hijackScript)
                }
            }

            // Below LOLLIPOP this overload returns false and the WebView loads the URL itself; the
            // String overload below routes through the same processUrlLoading.
            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean
            {
                var isUrlProcessed: Boolean = false

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    isUrlProcessed = processUrlLoading(webView, request.url.toString())

                return isUrlProcessed
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
            {
                return processUrlLoading(webView, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
            {
                super.onPageStarted(view, url, favicon)

                // For sections other than CLIENT every page qualifies; for CLIENT only login and
                // register pages do.
                if (checkIsHidden(url))
                {
                    // Registers a DOMContentLoaded listener that hides the first element of each
                    // listed class and the first footer, plus every item-footer, by setting
                    // display none and moving it far off screen.
                    val checkHiddenScript = "document.addEventListener('DOMContentLoaded', (event) => {" +
                            "var containers = document.getElementsByClassName('container'); if (containers.length > 0) {containers[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var wrappers = document.getElementsByClassName('important-message-wrapper'); if (wrappers.length > 0) {wrappers[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var header_wrappers = document.getElementsByClassName('header-wrapper'); if (header_wrappers.length > 0) {header_wrappers[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var menus = document.getElementsByClassName('left-menu'); if (menus.length > 0) {menus[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var footers = document.getElementsByTagName('footer'); if (footers.length > 0) {footers[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var leftMenus = document.getElementsByClassName('left-menu'); if (leftMenus.length > 0) {leftMenus[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var breadcrumbs = document.getElementsByClassName('breadcrumbs'); if (breadcrumbs.length > 0) {breadcrumbs[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "Array.from(document.getElementsByClassName('item-footer')).forEach((elem) => {elem.style='display: none; position: absolute; left: -999999px; right: -999999px';});" +
                            "var v1 = document.getElementsByClassName('video-wrap'); if (v1.length > 0) {v1[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "var v2 = document.getElementsByClassName('fl-video-player'); if (v2.length > 0) {v2[0].style='display: none; position: absolute; left: -999999px; right: -999999px';}" +
                            "})"
                    view?.loadUrl("javascript:" + checkHiddenScript)

                    // The overlay stays up until the hide that onPageFinished schedules three
                    // seconds after loading ends.
                    adjustWaitLayout(true)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?)
            {
                super.onPageFinished(view, url)

                if (url != null)
                {
                    lastLoadedPage = url

                    // Login state comes from the cookie string: any cookie text containing
                    // uem_user_login counts as logged in, and the result is stored as
                    // is_user_logged on every finished page.
                    val cookieManager = CookieManager.getInstance()
                    val cookies = cookieManager.getCookie(url)
                    if (cookies != null)
                    {
                        val loginMarker = "uem_user_login"
                        val isLogged = cookies.contains(loginMarker)

                        val sharedPref = getSharedPreferences(
                            "PREFS", Context.MODE_PRIVATE) ?: return
                        with (sharedPref.edit()) {
                            putBoolean("is_user_logged", isLogged)
                            apply()
                        }

                        // Only for CLIENT: landing on the site root, on index.php or on any site
                        // path ending in /main without the login cookie sends the user back to the
                        // login URL.
                        if ((curActionType == ActionType.CLIENT) && ((url == "https://faberlic.com/") || (url == "https://faberlic.com/index.php") || (url.startsWith("https://faberlic.com/") && url.endsWith("/main"))) && (!isLogged))
                        {
                            val curUrl = linkWithUserID("https://faberlic.com/index.php?option=com_user&view=login&sponsornumber=")
                            view?.loadUrl(curUrl)
                            clearHistory = true //clean history
                        }
                    }
                }

                // Each finished page schedules its own overlay hide three seconds later.
                // adjustWaitLayout posts the change to the UI thread, so calling it from the
                // executor thread is allowed. Shutting down lets the scheduled hide run, then ends
                // the thread.
                val executorService = Executors.newSingleThreadScheduledExecutor()
                executorService.schedule({
                    adjustWaitLayout(false)
                }, 3, TimeUnit.SECONDS)
                executorService.shutdown()

                // saveCurPage filters the URL itself, so every finished page can be passed in.
                saveCurPage(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                if (error != null)
                {
                    // Before M the error description is unavailable, so the error object's own
                    // string is used; before LOLLIPOP the URL stays empty, which still passes the
                    // filter below.
                    val errorDesc: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        error.description.toString()
                    else error.toString()

                    val errorUrl: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        request?.url.toString()
                    else ""

                    // Failures of URLs containing .js or the one listed host are ignored, so only
                    // other resources can blank the page.
                    if (!errorUrl.contains(".js") && !errorUrl.contains("facct.ru"))
                    {
                        // Only these three network errors count as a lost connection: loading
                        // stops, about:blank replaces the page, and a toast shows the message plus
                        // the error text.
                        if (errorDesc.contains("ERR_NAME_NOT_RESOLVED")||
                            errorDesc.contains("ERR_ADDRESS_UNREACHABLE") ||
                            errorDesc.contains("ERR_CONNECTION_RESET"))
                        {
                            view?.stopLoading()
                            view?.loadUrl("about:blank")

                            runOnUiThread { toastError(getString(R.string.noInternetError) + ". " + errorDesc) }
                        }
                    }
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // Only the activity's own WebView is rebuilt and true is returned to mark the
                // crash handled; for any other view false is returned and the system then ends the
                // app.
                Log.e("WebView", "web content rendering process killed - resetting WebView: " + view.hashCode())

                if (webView === view)
                {
                    // Requires the container to sit inside a ViewGroup, since the cast has no
                    // fallback.
                    val parent = containerLayout.parent as ViewGroup // the WebView container's parent
                    val layoutParams = parent.layoutParams

                    // remove old and create brand new WebView
                    parent.removeView(containerLayout)
                    // The dead WebView is removed first and then destroyed; it must not be used
                    // again.
                    view.destroy()

                    // Inflates the whole activity layout again and takes the new container, wait
                    // overlay and WebView from it. initializeViews then re-registers the back
                    // callback and the clients on the new view.
                    val newLayout = layoutInflater.inflate(R.layout.activity_view, parent, false)
                    containerLayout = newLayout.findViewById<View>(R.id.containerLayout)
                    waitLayout = newLayout.findViewById<View>(R.id.waitLayout)
                    webView = newLayout.findViewById<WebView>(R.id.webView)

                    initializeViews() // initialize the new WebView
                    // Replaces the activity content with the new layout, keeping the old parent's
                    // layout params.
                    setContentView(newLayout, layoutParams)
                    // Reopens the fixed or saved page for the section in the new WebView.
                    loadCurPage()

                    return true
                }

                return false
            }

        }

        // JavaScript must stay enabled or the javascript: URLs that the client injects have no
        // effect.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        //fitVision
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // The starting Intent must carry an ActionType under actionType; the non-null cast throws
        // otherwise.
        curActionType = intent.getSerializableExtra("actionType") as ActionType
        // Each branch appends AppSettings.userID to a sponsornumber query; any other value leaves
        // startPageUrl empty and the title unchanged.
        when (curActionType)
        {
            ActionType.CATALOG -> 
            {
                startPageUrl = linkWithUserID("https://faberlic.com/index.php?option=com_flippingbook&view=catalog&sponsornumber=")
                setTitle(getString(R.string.catalog_title))
            }
            ActionType.DASHBOARD ->
            {
                startPageUrl = linkWithUserID("https://faberlic.com/index.php?option=com_content&view=service&layout=content&content=welcome&sponsornumber=")
                setTitle(getString(R.string.dashboard_title))
            }
            ActionType.CLIENT ->
            {
                startPageUrl = linkWithUserID("https://faberlic.com/index.php?option=com_user&view=login&sponsornumber=")
                setTitle(getString(R.string.client_title))
            }
            else ->
            {
            }
        }
    }

    private fun loadCurPage()
    {
        val curPageUrl = getCurPageUrl()
        // Null only when the preferences lookup yields nothing; then nothing loads.
        if (curPageUrl != null)
        {
            //hide the site's app banner
            CookieManager.getInstance().setCookie(curPageUrl, "app_banner_hide=1")

            // The overlay is shown before loading starts, so the first page never appears
            // unhidden.
            if (checkIsHidden(curPageUrl))
                adjustWaitLayout(true)

            webView.loadUrl(curPageUrl)
        }
    }

    /**
     * Plain concatenation: the URL must end with sponsornumber= so that the ID becomes that
     * parameter's value.
     */
    private fun linkWithUserID(url: String): String
    {
        return (url + AppSettings.userID)
    }

    /**
     * Returns false and shows a dialog when starting the view intent throws, for example when no
     * app accepts it.
     */
    private fun openInBrowser(url: String): Boolean
    {
        try {
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } catch (e: Exception) {
            alertError(getString(R.string.errorTitle) + ": " + e.message)
            return false
        }
    }

    /**
     * Returns true when the navigation was handled here (rewritten, redirected or handed to
     * another app), so the WebView skips it; false lets it load normally. The checks run in order
     * and the first match wins.
     */
    private fun processUrlLoading(webView: WebView, url: String): Boolean
    {
        print("processUrlLoading: " + url)

        //Force HTTPS
        if (url.startsWith("http://"))
        {
            webView.stopLoading()
            webView.loadUrl(url.replace("http://", "https://"))
            return true
        }

        //redirect ".../faberlic.com/1" to the front page
        if (url.endsWith("/faberlic.com/1"))
        {
            webView.stopLoading()
            webView.loadUrl("https://faberlic.com/")
            return true
        }

        // This one article is handed to an external app and never shown in the WebView.
        if (url.contains("https://faberlic.com/index.php?option=com_content&view=article&id=232619"))
        {
            webView.stopLoading()
            openInBrowser(url)
            return true
        }

        //show PDF files outside of webview
        if (url.endsWith(".pdf"))
        {
            // A failed hand-off returns false, so the WebView then tries to load the PDF itself.
            try {
                val context = webView.context
                val pdfIntent = Intent(Intent.ACTION_VIEW)
                pdfIntent.data = Uri.parse(url)
                try {
                    webView.stopLoading()
                    context.startActivity(pdfIntent)
                    return true
                } catch (e: Exception) {
                    alertError(getString(R.string.errorTitle) + ": " + e.message)
                    return false
                }
            } catch (exc: ActivityNotFoundException) {
                alertError(getString(R.string.noPDFSupportError))
                return true
            }
        }

        //Banking client apps for payment
        if (url.startsWith("intent://") || url.startsWith("bank") || url.startsWith("tg:"))
        {
            try
            {
                val context = webView.context
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                if (intent != null)
                {
                    // Requiring BROWSABLE and clearing the component and selector stops the page
                    // from naming a specific app component; only apps that accept browsable links
                    // can receive it.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    webView.stopLoading()
                    context.startActivity(intent)
                    return true
                }
            }
            catch (e: URISyntaxException)
            {
                alertError(getString(R.string.wrongUriError))
            }
            catch (exc: ActivityNotFoundException)
            {
                alertError(getString(R.string.noPaymentAppError))
            }
            catch (e: Exception)
            {
                alertError(getString(R.string.errorTitle) + ": " + e.message)
            }
        }

        // Also reached after a failed payment-app hand-off, after its dialog, so the WebView then
        // attempts the URL itself.
        return false
    }

    /**
     * Callable from any thread: the change is posted to the UI thread, and the current waitLayout
     * field is read when it runs.
     */
    fun adjustWaitLayout(isVisible: Boolean)
    {
        runOnUiThread {
            waitLayout.visibility = (if (isVisible) View.VISIBLE else View.GONE)
        }
    }

    //Whether page elements get hidden by the injected JS
    private fun checkIsHidden(url: String?): Boolean
    {
        // For example, CATALOG gives true for every URL; CLIENT gives true for a login URL
        // containing option=com_user&view=login and false for a site page ending in /main.
        return (curActionType != ActionType.CLIENT) || (url != null && url.contains("option=com_user&view=login")) || (url != null && url.contains("login?source=1")) || (url != null && url.contains("register"))
    }

    //Top menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.top_menu, menu)
        // The super result lets the framework decide whether the menu is shown.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.close_button ->
            {
                finish()
            }
            R.id.home_button ->
            {
                // Goes to the section's fixed entry URL, not to the page saved in preferences.
                webView.loadUrl(startPageUrl)
            }
            R.id.refresh_button ->
            {
                webView.reload()
            }
        }

        // Listed items are handled above and still passed on to super, which handles items not
        // listed.
        return super.onOptionsItemSelected(item)
    }

    //Save last visited page
    fun saveCurPage(pageUrl: String?)
    {
        // Skips the blank page shown after connection errors, any register page and URLs outside
        // the site's HTTPS root; each section keeps one URL, stored under its ActionType name.
        if ((pageUrl != null) &&
            (pageUrl != "about:blank") &&
            (!pageUrl.contains("register")) &&
            (pageUrl.startsWith("https://faberlic.com/")))
        {
            val sharedPref = getSharedPreferences(
                "PREFS", Context.MODE_PRIVATE) ?: return
            with (sharedPref.edit()) {
                putString(curActionType.name, pageUrl)
                apply()
            }
        }
    }

    private fun getCurPageUrl(): String?
    {
        // DASHBOARD and CLIENT always start at their fixed URL, even though saveCurPage stores
        // their pages too; only the other sections resume a saved page.
        if (curActionType == ActionType.DASHBOARD)
            return linkWithUserID("https://faberlic.com/index.php?option=com_content&view=service&layout=content&content=welcome&sponsornumber=")
        else if (curActionType == ActionType.CLIENT)
            return linkWithUserID("https://faberlic.com/index.php?option=com_user&view=login&sponsornumber=")
        else
        {
            val sharedPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE) ?: return null
            return sharedPref.getString(curActionType.name, startPageUrl)
        }
    }

    fun toastError(message: String)
    {
        // Called through runOnUiThread from the WebView client, so the toast is shown on the UI
        // thread.
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the activity as context because a dialog needs a window; the OK button only dismisses
     * it.
     */
    private fun alertError(message: String)
    {
        val title = getString(R.string.errorTitle)
        val okButton = getString(R.string.buttonOK)
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(okButton, null)
            .show()
    }
}
