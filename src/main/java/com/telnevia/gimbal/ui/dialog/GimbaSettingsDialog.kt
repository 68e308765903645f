package com.telnevia.gimbal.ui.dialog

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.telnevia.basic.ui.dialog.MyBaseDialog

/**
 * Declared only, so that the module's callers compile; the dialog itself is still to be written.
 */
class GimbaSettingsDialog(activity: FragmentActivity) : MyBaseDialog<GimbaSettingsDialog>(activity, View(activity))
