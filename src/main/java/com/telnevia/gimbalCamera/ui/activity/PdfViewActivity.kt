/*
 * Opens a document screen from the "title", "path" and "url" intent extras and hands the container
 * view, path and url to a ProgressLoader. The loader's load starts once in onCreate, the title
 * bar's end image calls reload, and onDestroy calls cancel.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.ui.view.ProgressLoader
import com.manfrotto.gimbal.R

class PdfViewActivity : BaseActivity() {
    /**
     * Stays null when the activity finishes early for a missing extra, which is why reload and
     * cancel use safe calls.
     */
    private var pdfView: ProgressLoader? = null

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_container_with_simple_titlebar)
        val title = intent.getStringExtra("title")
        val path = intent.getStringExtra("path")
        val url = intent.getStringExtra("url")
        findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setTitle(title ?: "")
        // TextUtils.isEmpty is true for null as well as "", so an absent or empty path or url
        // closes the screen before any loader exists.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
            finish()
        } else {
            // Both !! assertions hold here because the check above already excluded null for path
            // and url.
            pdfView = ProgressLoader(findViewById<FrameLayout>(ViewIds.id.container), path!!, url!!)
            pdfView!!.load()
            findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setEndImageClickListener(View.OnClickListener {
                pdfView?.reload()
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pdfView?.cancel()
    }
}
