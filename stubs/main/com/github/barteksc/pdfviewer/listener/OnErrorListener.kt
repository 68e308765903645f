/*
 * Stand-in for android-pdf-viewer's error listener (not served here).
 */
package com.github.barteksc.pdfviewer.listener

interface OnErrorListener {
    fun onError(t: Throwable?)
}
