/*
 * Checks the watermark screen with native graphics, so bitmaps are really encoded, drawn and
 * decoded. The save test writes a plain blue 400 by 300 PNG and picks it through
 * pickInFileSelector. It then picks the first gimbal, generates and saves, and inspects the copy
 * written beside the original.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.View
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddWorkMarkActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own freshly built
     * screen.
     */
    private val screen = Robolectric.buildActivity(AddWorkMarkActivity::class.java).setup().get()

    private fun tap(id: Int) = screen.findViewById<View>(id).performClick()

    @Test
    fun generateWithNoPicturePickedAsksForOne() {
        tap(R.id.btnGenerate)
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWritesTheMarkedPictureNextToTheOriginal() {
        val dir = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val original = File(dir, "beach.png")
        original.outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        tap(R.id.btnSelectPic)
        pickInFileSelector(screen, original)
        // the gimbals that the gimbal module supports, by their shown names
        tap(R.id.tvSelectGimbal)
        val gimbals = ShadowAlertDialog.getLatestAlertDialog()
        assertNotEquals(0, gimbals.listView.count)
        shadowOf(gimbals).clickOnItem(0)
        tap(R.id.btnGenerate)
        tap(R.id.btnSave)
        awaitMain { ShadowToast.getTextOfLatestToast() == "保存成功" }

        // The copy is told apart from the original by its beach_ prefix and png suffix; single
        // fails if there is none or more than one.
        val copy = dir.listFiles()!!.single { it != original && it.name.startsWith("beach_") && it.name.endsWith(".png") }
        val marked = BitmapFactory.decodeFile(copy.path)
        assertEquals(400 to 300, marked.width to marked.height)
        // the mark stands in the bottom-left corner; the rest is the picture as it was
        val corner = (0 until 200).flatMap { x -> (200 until 300).map { y -> marked.getPixel(x, y) } }
        assertNotEquals(0, corner.count { it != Color.BLUE })
        assertEquals(Color.BLUE, marked.getPixel(390, 10))
        // The original file is left unchanged: its bottom-left pixel is still blue.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(original.path).getPixel(20, 290))
    }
}
