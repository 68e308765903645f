/*
 * On click, lists photo intervals in the owner's option dialog, then passes the chosen item to the
 * presenter and refreshes the owner.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.view.View

internal class PhotoIntervalClickListener(val owner: AutoRotationActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        owner.showOptionDialog(owner.presenter.getPhotoIntervalList()) {
            owner.presenter.onPhotoIntervalSelected(it)
            owner.onDataSetChange()
        }
    }


}
