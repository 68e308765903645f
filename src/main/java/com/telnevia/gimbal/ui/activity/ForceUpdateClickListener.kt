/*
 * On click, shows loading and uploads the log through the presenter. When the upload's callback
 * runs, it hides loading and shows a forced-upgrade dialog. Closing that dialog finishes the
 * activity, so the user cannot go back to it from the dialog.
 */
package com.telnevia.gimbal.ui.activity

import android.view.View
import com.telnevia.gimbal.ui.dialog.ForcedUpgradeDialog

class ForceUpdateClickListener(private val activity: FirmwareUpdateActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showLoading()
        activity.presenter.uploadLog {
            activity.hideLoading()
            ForcedUpgradeDialog(activity).setOnCloseClickListener {
                //关闭
                activity.finish()
            }.show()

        }
    }
}
