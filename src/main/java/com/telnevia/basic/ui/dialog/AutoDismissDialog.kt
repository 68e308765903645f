package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import com.telnevia.basic.model.AutoDismissController

open class AutoDismissDialog @JvmOverloads constructor(
    activity: Activity, view: View, @StyleRes themeResId: Int = 0
) : MyBaseDialog<AutoDismissDialog>(activity, view, themeResId) {
    /**
     * Each show keeps the subclass's controller in dismissController, so cancel and dismiss disable
     * the one that show enabled. When there is none, the show, cancel and dismiss hooks do nothing.
     */
    private val currentDismissController: AutoDismissController?
        get() = dismissController ?: autoDismissController
    private var dismissController: AutoDismissController? = null
    /**
     * Subclasses override this to get auto-dismiss. The default of null turns it off.
     */
    open val autoDismissController: AutoDismissController?
        get() = null

    constructor(activity: Activity, @LayoutRes resId: Int) : this(activity, View.inflate(activity, resId, null))

    /**
     * Overrides must call super, or the controller stays enabled after the dialog closes.
     */
    @CallSuper
    override fun onCancel() {
        currentDismissController?.disable()
    }

    @CallSuper
    override fun onDismiss() {
        currentDismissController?.disable()
    }

    @CallSuper
    override fun onShow() {
        dismissController = autoDismissController
        currentDismissController?.enable()
    }
}
