/*
 * Base dialog whose presenter follows the dialog's visibility instead of a lifecycle: the
 * presenter is built by createPresenter during construction, attached in onShow and detached in
 * onDismiss. The layout-resource constructor inflates the layout without a parent and passes it to
 * the view-based constructor, whose theme defaults to 0.
 */
package com.telnevia.basic.mvp

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import com.telnevia.basic.ui.dialog.AutoDismissDialog

abstract class BaseMvpDialog<V : IView, P : IPresenter<V>> : AutoDismissDialog {

    @JvmOverloads
    constructor(activity: Activity, view: View, @StyleRes themeResId: Int = 0) : super(activity, view, themeResId)

    constructor(activity: Activity, @LayoutRes resId: Int) : this(activity, View.inflate(activity, resId, null))

    protected var presenter = createPresenter()

    protected abstract fun createPresenter(): P

    @CallSuper
    override fun onDetachedFromWindow() {
    }

    @CallSuper
    override fun onBackPressed() {
    }

    @CallSuper
    override fun onAttachedToWindow() {
    }

    override fun onDismiss() {
        super.onDismiss()
        presenter.detachView()
    }

    open fun onConfigurationChanged(newConfig: Configuration) {
    }

    /**
     * No lifecycle is ever bound to this presenter, so attachView is not blocked and every show
     * reattaches the view.
     */
    override fun onShow() {
        super.onShow()
        presenter.attachView()
    }

}
