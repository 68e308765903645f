/*
 * On click, lists heading speeds in the owner's option dialog, then passes the chosen item to the
 * presenter and refreshes the owner.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.view.View

internal class HeadingSpeedClickListener(val owner: AutoRotationActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.showOptionDialog(owner.presenter.getSpeedList(true)) {
            owner.presenter.onSpeedSelected(true, it)
            owner.onDataSetChange()
        }
    }

}
