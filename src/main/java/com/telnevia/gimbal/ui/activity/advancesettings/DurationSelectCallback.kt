/*
 * Wraps a TextView as a string callback that puts each received text into that view.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.widget.TextView

internal class DurationSelectCallback(val tv: TextView) : (String) -> Unit {

    override fun invoke(text: String) {
        tv.text = text
    }

}
