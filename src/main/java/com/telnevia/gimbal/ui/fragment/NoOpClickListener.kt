/*
 * Click listener that does nothing when the view is tapped.
 */
package com.telnevia.gimbal.ui.fragment

import android.view.View

internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
