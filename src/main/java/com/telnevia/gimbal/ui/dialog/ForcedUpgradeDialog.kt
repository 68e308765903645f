/*
 * Shows a full-screen dialog, since -1 is MATCH_PARENT in both dimensions. Its close button
 * dismisses it and then runs the caller's callback, and the setter returns the dialog for
 * chaining.
 */
package com.telnevia.gimbal.ui.dialog

import android.app.Activity
import android.widget.ImageView

import com.telnevia.basic.ui.dialog.MyBaseDialog
import com.telnevia.gimbal.AppResources

class ForcedUpgradeDialog(activity: Activity) : MyBaseDialog<ForcedUpgradeDialog>(activity, AppResources.layout.dialog_forced_upgrade) {
    private val btCloseDialog = view.findViewById<ImageView>(AppResources.id.btCloseDialog)

    init {
        setSize(-1, -1)
    }

    fun setOnCloseClickListener(listener: () -> Unit): ForcedUpgradeDialog {
        btCloseDialog.setOnClickListener {
            dismiss()
            listener.invoke()
        }
        return this
    }
}
