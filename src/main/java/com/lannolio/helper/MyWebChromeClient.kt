package com.lannolio.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Lets a page's file input pick a file: the activity hands its results on to onActivityResult. */
class MyWebChromeClient(private val activity: Activity) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        this.filePathCallback = filePathCallback
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        activity.startActivityForResult(Intent.createChooser(contentIntent, null), FILE_CHOOSER_REQUEST)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST)
            return
        // The page's callback must always be answered: null tells it that nothing was picked.
        val picked = data?.data
        filePathCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null)
        filePathCallback = null
    }

    companion object {
        const val FILE_CHOOSER_REQUEST = 1
    }
}
