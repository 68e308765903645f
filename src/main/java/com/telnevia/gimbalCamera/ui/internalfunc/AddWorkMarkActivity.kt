/*
 * Lets the user choose a picture file and, optionally, a gimbal name, then draws a two-line mark
 * onto a copy of the picture, previews it and saves it next to the original. File picks come back
 * through onActivityResult into FileSelector, whose listener sets selectedPicPath and shows the
 * picture. The generate button reads selectedPicPath and selectedGimbal, builds the mark text,
 * replaces the held bitmap with drawMark's result and previews it. The save button writes a copy
 * of that bitmap on a worker thread and reports the outcome on the UI thread. The held bitmap is
 * recycled before each regeneration and in onDestroy.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.widget.Button

import androidx.core.content.ContextCompat

import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.commons.util.ImageUtils
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.fileselector.FileSelector
import cn.wandersnail.widget.textview.RoundTextView

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.davemorrissey.labs.subscaleview.ImageSource
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.subscaleview.ImageSourceFactory
import com.telnevia.basic.widget.subscaleview.SubsamplingScaleImageView
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.router.gimbal.IGimbalModule
import com.manfrotto.gimbal.R

import java.io.File
import java.io.FilenameFilter
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.concurrent.thread

class AddWorkMarkActivity:BaseActivity() {

    /**
     * Set by the ARouter inject call in onCreate. When it is null, the gimbal list stays empty and
     * the gimbal picker never opens.
     */
    @Autowired
    @JvmField
    var gimbalModule: IGimbalModule? = null

    private var loadDialog:LoadDialog? = null
    private var bitmap:Bitmap? = null
    private val fileSelector = FileSelector()
    private var selectedGimbal = ""
    /**
     * An empty value means no picture has been chosen yet, and generating is refused.
     */
    private var selectedPicPath = ""

    /**
     * The field is never cleared after recycling, so the isRecycled check keeps a second call from
     * recycling the bitmap again.
     */
    private fun recycleBitmap() {
        if (null != bitmap && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
        }
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding the result lets FileSelector pass the chosen files to its select listener.
        fileSelector.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before gimbalModule is read to build the gimbal list.
        ARouter.getInstance().inject(this)
        setContentView(R.layout.activity_add_work_mark)
        loadDialog = LoadDialog(this)

        //初始化fileSelector
        fileSelector.setSelectionMode(0)
        fileSelector.setThemeColor(ContextCompat.getColor(this, com.telnevia.data.R.color.colorPrimary),
                ContextCompat.getColor(this, com.telnevia.data.R.color.colorPrimaryDark))
        fileSelector.setFilenameFilter(ImageFileFilter)
        fileSelector.setTitle("选择图片")

        fileSelector.setOnFileSelectListener { _, files ->
            selectedPicPath = files[0]
            findViewById<SubsamplingScaleImageView>(ViewIds.Id.iv).setImage(ImageSourceFactory.fromPath(selectedPicPath))
        }

        val gimbals = mutableListOf<String>()
        gimbalModule?.getSupportedGimbals()?.forEach {
            // The second element of each supported-gimbal entry is used as its display name.
            gimbals.add(it[1])
        }

        findViewById<Button>(ViewIds.Id.btnSelectPic).setOnClickListener{
            fileSelector.select(this, 0)
        }

        findViewById<RoundTextView>(ViewIds.Id.tvSelectGimbal).setOnClickListener{
            if (gimbals.isNotEmpty()) {
                AlertDialog.Builder(this)
                        .setItems(gimbals.toTypedArray()) { dialog, which ->
                            selectedGimbal = gimbals[which]
                            dialog.dismiss()
                        }
                        .show()
            }
        }

        findViewById<Button>(ViewIds.Id.btnGenerate).setOnClickListener {
            if (selectedPicPath.isEmpty()) {
                ToastUtils.showShort("请选择图片")
                return@setOnClickListener
            }
            // With Locale.US the digits stay ASCII whatever the device locale is.
            val localeTime = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(System.currentTimeMillis())
            // The newline splits the text into two lines, which drawMark draws as separate rows:
            // the studio name, with the gimbal if one is set, and then the time.
            val content = if (selectedGimbal.isNotEmpty()) {
                "Example Studio@$selectedGimbal\n"
            } else {
                "Example Studio\n"
            } + localeTime

            recycleBitmap()
            bitmap = drawMark(selectedPicPath, content)
            bitmap?.let { findViewById<SubsamplingScaleImageView>(ViewIds.Id.iv).setImage(ImageSource.cachedBitmap(it)) }
        }

        findViewById<Button>(ViewIds.Id.btnSave).setOnClickListener {
            if (null != bitmap && !bitmap!!.isRecycled) {
                loadDialog!!.show()
                // The path and a separate copy are captured so that a later generate, which
                // recycles bitmap, cannot disturb the save running in the background.
                val picPath = selectedPicPath
                val snapshot = bitmap!!.copy(Bitmap.Config.ARGB_8888, false)
                thread {
                    val suffix =  FileUtils.getSuffix(picPath)
                    val oldFile = File(picPath)
                    // The millisecond timestamp gives each save a new name in the source folder.
                    val fileName = FileUtils.getFileName(picPath) + "_" + System.currentTimeMillis() + suffix;
                    val saveFile = File(oldFile.parent, fileName)
                    // Only the suffixes ".png" and ".PNG" select PNG. Any other suffix, including
                    // a mixed-case ".Png", produces JPEG.
                    val format:Bitmap.CompressFormat = when (suffix) {
                        ".png", ".PNG" -> Bitmap.CompressFormat.PNG
                        else -> Bitmap.CompressFormat.JPEG
                    }
                    ImageUtils.toFile(snapshot, saveFile, 95, format)
                    snapshot.recycle()
                    runOnUiThread {
                        loadDialog!!.dismiss()
                        // Success is judged only by whether the file exists afterwards.
                        ToastUtils.showShort(if (saveFile.exists()) "保存成功" else "保存失败")
                    }
                }
            }
        }
    }

    /**
     * A copy of the picture at [path] with [mark] drawn in its bottom-left corner, one line of the
     * mark a line of text; null when the file is no picture.
     */
    private fun drawMark(path: String, mark: String): Bitmap? {
        val source = BitmapFactory.decodeFile(path) ?: return null
        // Canvas needs a mutable bitmap, which is why a mutable copy is made and the decoded
        // source is recycled.
        val marked = source.copy(Bitmap.Config.ARGB_8888, true)
        source.recycle()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        // For example, a 4000x3000 picture gets a text size of 3000/16 = 187.5 px.
        paint.textSize = minOf(marked.width, marked.height) / 16f
        // The black shadow keeps the white text readable on light areas.
        paint.setShadowLayer(paint.textSize / 8, 0f, 0f, Color.BLACK)
        val canvas = Canvas(marked)
        val lines = mark.split("\n")
        val margin = paint.textSize / 2
        val lineHeight = paint.fontSpacing
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, margin, marked.height - margin - paint.descent() - (lines.size - 1 - i) * lineHeight, paint)
        }
        return marked
    }

    override fun onDestroy() {
        super.onDestroy()
        recycleBitmap()
    }

    private object ImageFileFilter : FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            // Directories are accepted so they remain browsable. Extension matches ignore case.
            return File(dir, name).isDirectory || name!!.endsWith(".jpg", true) || name.endsWith(".jpeg", true) || name.endsWith(".png", true)
        }
    }

}
