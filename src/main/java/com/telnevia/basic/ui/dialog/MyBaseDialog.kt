/*
 * A shared base for the app's dialogs that forwards either a layout id or a ready-made view to
 * BaseDialog, with or without a theme. The self-referencing type parameter T lets each subclass
 * pass itself as BaseDialog's type argument. It also stops the volume-up key at this dialog.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import cn.wandersnail.widget.dialog.BaseDialog

abstract class MyBaseDialog<T: MyBaseDialog<T>> : BaseDialog<T> {
    constructor(activity: Activity, @LayoutRes layoutResId: Int) : super(activity, layoutResId)
    constructor(activity: Activity, @LayoutRes layoutResId: Int, @StyleRes themeResId: Int) : super(activity, layoutResId, themeResId)
    constructor(activity: Activity, view: View) : super(activity, view)
    constructor(activity: Activity, view: View, @StyleRes themeResId: Int) : super(activity, view, themeResId)

    // 屏蔽音量键加
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes volume-up before super sees it. Both the down and up events are
        // stopped, so neither half reaches the default handling, while volume-down and other keys
        // pass through.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
