/*
 * Turns a click on any view into the held activity's back press, or does nothing if that activity
 * is null.
 */
package com.telnevia.basic.widget

import android.app.Activity
import android.view.View

internal class BackClickListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity != null) {
            activity.onBackPressed()
        }
    }
}
