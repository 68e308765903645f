/*
 * Stand-in for MagicIndicator's LinePagerIndicator (not served here): a line along the bottom of
 * the selected title, as wide as the title or, in MODE_WRAP_CONTENT, as its text.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator

/**
 * Draws a bar under the selected title; unlike library's LinePagerIndicator, it ignores all
 * colours after the first and jumps between titles rather than sliding.
 */
class LinePagerIndicator(context: Context) : View(context), IPagerIndicator {
    var mode = 0
    var lineHeight = 3 * context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var title: View? = null

    fun setColors(vararg colors: Int) {
        paint.color = colors.first()
        invalidate()
    }

    override fun onPageSelected(title: View) {
        this.title = title
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val title = title ?: return
        var left = title.left.toFloat()
        var right = title.right.toFloat()
        if (mode == MODE_WRAP_CONTENT && title is TextView) {
            val half = title.paint.measureText(title.text.toString()) / 2
            val centre = (left + right) / 2
            left = centre - half
            right = centre + half
        }
        canvas.drawRect(left, height - lineHeight, right, height.toFloat(), paint)
    }

    companion object {
        const val MODE_WRAP_CONTENT = 1
    }
}
