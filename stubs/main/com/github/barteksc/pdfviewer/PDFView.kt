/*
 * Stand-in for android-pdf-viewer's PDFView (a renderer, not served here): the members that the app
 * calls. It opens the file and shows its pages one under another, or reports why it cannot to the
 * error listener. On a device Android's PdfRenderer reads and draws the pages; on a JVM host (the
 * tests), which has no PDF library, the pages are counted from the file and shown blank with their
 * number.
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    private var renderer: PdfRenderer? = null

    /** The pages of the file shown; 0 while none is. */
    var pageCount = 0
        private set

    fun fromFile(file: File) = Configurator(file)

    inner class Configurator(private val file: File) {
        private var errorListener: OnErrorListener? = null

        fun onError(listener: OnErrorListener): Configurator {
            errorListener = listener
            return this
        }

        fun load() {
            close()
            try {
                pageCount = open(file)
            } catch (e: Exception) {
                errorListener?.onError(e)
            }
            adapter = Pages()
        }
    }

    private fun open(file: File): Int {
        val head = ByteArray(5)
        val read = file.inputStream().use { it.read(head) }
        if (read < head.size || String(head, Charsets.ISO_8859_1) != "%PDF-") {
            throw IOException("not a PDF: $file")
        }
        if (System.getProperty("java.vm.name") != "Dalvik") {
            return Regex("/Type\\s*/Page(?![A-Za-z])").findAll(file.readBytes().toString(Charsets.ISO_8859_1)).count()
                .takeIf { it > 0 } ?: throw IOException("no pages: $file")
        }
        return PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).also { renderer = it }.pageCount
    }

    private fun close() {
        renderer?.close()
        renderer = null
        pageCount = 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        close()
    }

    private fun drawPage(index: Int): Bitmap {
        val width = resources.displayMetrics.widthPixels
        val page = renderer?.openPage(index)
        val bitmap = Bitmap.createBitmap(width, if (page == null) width * 297 / 210 else width * page.height / page.width,
            Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        if (page != null) {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            page.close()
        } else {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = width / 10f; textAlign = Paint.Align.CENTER }
            Canvas(bitmap).drawText("${index + 1} / $pageCount", width / 2f, bitmap.height / 2f, paint)
        }
        return bitmap
    }

    private inner class Pages : BaseAdapter() {
        override fun getCount() = pageCount

        override fun getItem(position: Int) = position

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? ImageView ?: ImageView(context).apply { adjustViewBounds = true }
            view.setImageBitmap(drawPage(position))
            return view
        }
    }
}
