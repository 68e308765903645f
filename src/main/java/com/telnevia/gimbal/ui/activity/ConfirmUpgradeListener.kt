/*
 * A click handler for the firmware upgrade button that first asks for confirmation in a dialog.
 * Cancel closes the dialog and changes nothing. OK switches the screen into its progress layout
 * and then asks the activity's presenter to start the upgrade. The presenter receives the type,
 * index and name given to the constructor and the local file path of the cell.
 */
package com.telnevia.gimbal.ui.activity

import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.textview.RoundTextView
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.AppResources.GimbalResIds
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * 确认后开始固件升级
 */
class ConfirmUpgradeListener(
    private val activity: FirmwareUpdateActivity,
    private val type: Firmware.Type,
    private val index: Int,
    private val name: String,
    private val cell: FileVerInfo.Cell
) : View.OnClickListener {

    /**
     * Nothing starts on the click itself; the upgrade only begins from the dialog's OK button.
     */
    override fun onClick(v: View) {
        DefaultAlertDialog(activity).setMessage(GimbalResIds.disconnect_camera_gimbal)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, View.OnClickListener {//确定

                // Hides the version and release-note texts and shows the progress area. The button
                // and checkbox are disabled so a second upgrade cannot be started while one runs.
                activity.findViewById<RelativeLayout>(AppResources.id.layoutProgress).visibility = View.VISIBLE
                activity.findViewById<TextView>(AppResources.id.tvCurrent).visibility = View.GONE
                activity.findViewById<TextView>(AppResources.id.tvNew).visibility = View.GONE
                activity.findViewById<TextView>(AppResources.id.tvUpdateContent).visibility = View.GONE
                activity.findViewById<RoundTextView>(AppResources.id.btnUpgrade).isEnabled = false
                activity.findViewById<CheckBox>(AppResources.id.chkGotIt).isEnabled = false
                // The scroll is posted so that it runs after the visibility changes above have
                // been laid out, leaving the view at the top of the new content.
                activity.findViewById<ScrollView>(AppResources.id.scrollView).post {
                    activity.findViewById<ScrollView>(AppResources.id.scrollView).fullScroll(ScrollView.FOCUS_UP)
                }
                // The upgrade starts only after the screen has switched to its progress state.
                activity.presenter.start(activity, type, index, name, cell.localPath)

            }).show()
    }
}
