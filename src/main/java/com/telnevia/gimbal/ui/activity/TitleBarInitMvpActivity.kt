/*
 * Gives MVP activities one title bar style: 46 dp high, a transparent background, no divider, an
 * 18 sp title and blue end text. Subclasses call styleTitleBar on their own SimpleTitleBar.
 */
package com.telnevia.gimbal.ui.activity

import android.graphics.Color
import android.util.TypedValue
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.AppResources

abstract class TitleBarInitMvpActivity<V : IView, P : IPresenter<V>> : BaseMvpActivity<V, P>() {
    fun styleTitleBar(titleBar: SimpleTitleBar) {
        // dp2px converts the height to pixels for the current screen density.
        titleBar.setBarHeight(UiUtils.dp2px(46f))
        titleBar.setBarBackgroundColor(Color.TRANSPARENT)
        titleBar.setDivicerVisible(false)
        titleBar.setTitleTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleBar.setEndTextColor(ContextCompat.getColor(this, AppResources.Color.text_color_blue))
    }
}
