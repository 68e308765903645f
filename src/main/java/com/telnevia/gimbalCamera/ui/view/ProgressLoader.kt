/*
 * Shows a PDF from a local path and downloads it from url first when that file is absent. load()
 * renders an existing file directly, downloads it when the network is available, and otherwise
 * shows layoutLoadFailed. During a download the progress bar is partly simulated. On START a
 * Handler ticks it from 0 up to 10, and real percentages from onProgress replace it only once they
 * exceed 10. On COMPLETED the file goes to the PDFView. Cancellation, download errors and render
 * errors all stop the ticking and show layoutLoadFail. reload() deletes the file and downloads
 * again.
 */
package com.telnevia.gimbalCamera.ui.view

import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import cn.wandersnail.http.download.DownloadWorker
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.manfrotto.gimbal.R
import java.io.File
import java.lang.ref.WeakReference

class ProgressLoader(val container: ViewGroup, private val path: String, val url: String) {
    private val contentView: View = View.inflate(container.context, R.layout.layout_pdf_loader, container)
    private val pdfView: PDFView = (contentView.findViewById(R.id.pdfView) as PDFView)
    private val progressBar: ProgressBar = contentView.findViewById(com.telnevia.data.R.id.progressBar)
    private val layoutLoadFailed = contentView.findViewById<View>(R.id.layoutLoadFailed)
    private val layoutLoadFail = contentView.findViewById<View>(R.id.layoutLoadFail)
    private val contextRef: WeakReference<Context> = WeakReference(container.context)
    private val file = File(path)
    private var progress: Int = 0
    /**
     * Built without a Looper argument, so it uses the constructing thread's Looper.
     * ProgressTickCallback runs there and reads the shared progress field.
     */
    private var handler: Handler? = Handler(ProgressTickCallback())
    private var downloadWorker: DownloadWorker<DownloadInfo>? = null

    /**
     * Resets the bar to 0 and hides both failure panels before the new download starts.
     */
    private fun download(url: String, path: String) {
        progressBar.visibility = View.VISIBLE
        progress = 0
        progressBar.progress = 0
        // A retry takes the last failure off the screen.
        layoutLoadFailed?.visibility = View.INVISIBLE
        layoutLoadFail?.visibility = View.INVISIBLE
        downloadWorker = EasyHttp.download(DownloadInfo(url, path), object : DownloadListener<DownloadInfo> {
            override fun onProgress(info: DownloadInfo) {
                // Long arithmetic. For example, 3,000 of 20,000 bytes gives 3,000 × 100 / 20,000 =
                // 15.
                val percent = (info.completionLength * 100 / info.contentLength).toInt()
                // Real values of 10 or less are dropped, so early real progress never pulls the
                // simulated bar backwards. A value above 10 also ends the tick loop, which only
                // continues while progress < 10.
                if (percent > 10) {
                    progress = percent
                    progressBar.progress = percent
                }
            }

            override fun onStateChange(info: DownloadInfo, throwable: Throwable?) {
                when (info.state) {
                    TaskInfo.State.START -> {
                        // Starts the simulated tick loop.
                        handler?.sendEmptyMessage(0)
                    }
                    TaskInfo.State.COMPLETED -> {
                        // The apply block stops the ticks and hides the bar before load() begins
                        // rendering. A render error is routed to showLoadFail.
                        pdfView.fromFile(file).apply {
                            onError(object : OnErrorListener {
                                override fun onError(t: Throwable?) {
                                    showLoadFail()
                                }
                            })
                            handler?.removeCallbacksAndMessages(null)
                            progressBar.visibility = View.INVISIBLE
                        }.load()
                    }
                    TaskInfo.State.CANCEL -> {
                        showLoadFail()
                    }
                    TaskInfo.State.ERROR -> {
                        showLoadFail()
                    }
                    else -> {
                    }
                }
            }
        })

    }

    /**
     * Stops both the download and any pending simulated ticks.
     */
    fun cancel() {
        downloadWorker?.cancel()
        handler?.removeCallbacksAndMessages(null)
    }

    fun load() {
        if (file.exists()) {
            pdfView.fromFile(file).load()
        } else {
            if (NetworkUtils.isNetworkAvailable(container.context)) {
                download(url, path)
            } else {
                // With no local file and no network, the offline panel layoutLoadFailed is shown.
                // layoutLoadFail is reserved for download and render failures.
                layoutLoadFailed?.visibility = View.VISIBLE
                layoutLoadFail?.visibility = View.INVISIBLE
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Deleting first forces a fresh download even when a local copy exists. The network check in
     * load() is skipped here.
     */
    fun reload() {
        file.delete()
        download(url, path)
    }


    private inner class ProgressTickCallback : Handler.Callback {
        override fun handleMessage(msg: Message?): Boolean {

            // Each tick adds 1 and reschedules itself 400 ms later. Starting from 0, the bar
            // reaches 10 after ten ticks, about 3.6 s, and the loop then stops.
            if (contextRef.get() != null && progress < 10) {// 上下文被回收后不再更新进度
                progress++
                progressBar.progress = progress
                handler?.sendEmptyMessageDelayed(0, 400)
            }
            // The message is always reported as handled, even when no update was made.
            return true
        }

    }

    /**
     * Clears pending ticks first so the loop cannot update the bar after the failure panel is
     * shown.
     */
    private fun showLoadFail() {
        handler?.removeCallbacksAndMessages(null)
        progressBar.visibility = View.INVISIBLE
        layoutLoadFailed?.visibility = View.INVISIBLE
        layoutLoadFail?.visibility = View.VISIBLE
    }
}
