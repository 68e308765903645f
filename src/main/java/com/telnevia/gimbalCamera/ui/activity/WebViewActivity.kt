/*
 * Shows the web page given by the "url" extra and tracks currentUrl so that refresh and back act
 * on the page last navigated to. webViewClient records navigations, and webChromeClient drives the
 * progress bar. Pop-up window requests are sent back into the main view. onBackPressed leaves only
 * at the initial URL; otherwise it steps back through history or reloads the start page. The
 * shared WebView settings live in the companion's initWebView.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.ViewIds
import com.manfrotto.gimbal.R

/**
 * WebView界面
 */
class WebViewActivity : BaseActivity() {
    /**
     * Set once in onCreate from the intent. Back handling compares against it to decide when to
     * leave.
     */
    private var initialUrl = ""
    /**
     * Reloaded by the title bar's end image and compared in onBackPressed. It is updated by the
     * client callbacks and the pop-up redirect.
     */
    private var currentUrl = ""
    private val webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // The super call bypasses the String overload below and reaches WebViewClient's
            // default, which returns false. So on N and above, the WebView performs the navigation
            // itself after the URL is recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentUrl = request?.url.toString()
            }
            return super.shouldOverrideUrlLoading(view, request?.url.toString())
        }

        // Used for this older callback: a null url becomes "". The URL is loaded explicitly, and
        // returning true cancels the WebView's own handling of that navigation.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            currentUrl = url ?: ""
            view?.loadUrl(currentUrl)
            return true
        }
    }
    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 the bar becomes invisible but keeps its space. A value such as 40 shows the
            // bar filled to 40.
            if (newProgress >= 100) {
                findViewById<ProgressBar>(ViewIds.id.progressBar).visibility = View.INVISIBLE
            } else {
                findViewById<ProgressBar>(ViewIds.id.progressBar).visibility = View.VISIBLE
                findViewById<ProgressBar>(ViewIds.id.progressBar).progress = newProgress
            }
        }

        // Called for pop-up requests because setSupportMultipleWindows is enabled. The new WebView
        // is never added to the layout. Its client catches the pop-up's first navigation and loads
        // that URL into the original view instead.
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val popup = WebView(view.context)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean {
                    currentUrl = url ?: ""
                    view.loadUrl(currentUrl)
                    return true
                }
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            // Delivers the pop-up through the transport. Returning true tells the WebView a window
            // was supplied.
            resultMsg.sendToTarget()
            return true
        }
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onBackPressed() {
        // At the start page the activity closes; otherwise it steps back through history. With no
        // history left, it falls back to reloading the start page.
        if (currentUrl == initialUrl) {
            super.onBackPressed()
        } else if (findViewById<WebView>(ViewIds.id.webView).canGoBack()) {
            findViewById<WebView>(ViewIds.id.webView).goBack()
        } else {
            // currentUrl is reset first, so the next back press matches initialUrl and closes the
            // screen.
            currentUrl = initialUrl
            findViewById<WebView>(ViewIds.id.webView).loadUrl(initialUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initialUrl = intent.getStringExtra("url") ?: ""
        // setContentView already ran, so onDestroy can still find and destroy the WebView after
        // this early finish.
        if (TextUtils.isEmpty(initialUrl)) {
            finish()
            return
        }
        currentUrl = initialUrl
        val title = intent.getStringExtra("title")
        if (title != null) {
            findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setTitle(title)
        }
        findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setEndImageClickListener(View.OnClickListener {
            // Passing true clears the disk cache as well as memory before currentUrl is reloaded.
            findViewById<WebView>(ViewIds.id.webView).clearCache(true)
            findViewById<WebView>(ViewIds.id.webView).loadUrl(currentUrl)
        })
        // The title bar's back button finishes directly, skipping the history handling in
        // onBackPressed.
        findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setBackClickListener(View.OnClickListener {
            finish()
        })
        initWebView(findViewById(ViewIds.id.webView), webViewClient, webChromeClient)
        findViewById<WebView>(ViewIds.id.webView).loadUrl(initialUrl)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy tears down the activity.
        findViewById<WebView>(ViewIds.id.webView).destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Enables JavaScript, DOM storage and zoom without on-screen controls. file: URLs may
         * load, but their scripts cannot reach other files or origins. Mixed content uses
         * compatibility mode, and multiple windows are on so that onCreateWindow above gets
         * called.
         */
        @SuppressLint("SetJavaScriptEnabled")
        fun initWebView(
            webView: WebView, webViewClient: WebViewClient, webChromeClient: WebChromeClient) {
            webView.settings.javaScriptEnabled = true
            webView.settings.allowFileAccess = true
            webView.settings.allowFileAccessFromFileURLs = false
            webView.settings.allowUniversalAccessFromFileURLs = false
            webView.settings.setSupportZoom(true)
            webView.settings.useWideViewPort = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webView.settings.setSupportMultipleWindows(true)
            webView.setWebChromeClient(webChromeClient)
            webView.setWebViewClient(webViewClient)
        }
    }
}
