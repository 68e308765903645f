package com.telnevia.gimbalCamera.ui.internalfunc

import android.app.Activity
import android.view.ViewGroup
import android.widget.ListView
import cn.wandersnail.fileselector.FileSelectActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Picks [file], in the top folder of the shared storage, or with null that folder itself, in the
 * file selector that [caller] has just opened, as a user taps it, and hands the result to [caller].
 */
fun pickInFileSelector(caller: Activity, file: File?) {
    val asked = shadowOf(caller).nextStartedActivityForResult
    val selector = Robolectric.buildActivity(FileSelectActivity::class.java, asked.intent).setup().get()
    val box = selector.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    if (file == null) {
        box.getChildAt(box.childCount - 1).performClick()
    } else {
        val lv = box.getChildAt(2) as ListView
        lv.performItemClick(null, (0 until lv.count).first { lv.adapter.getItem(it) == file.name }, 0)
    }
    shadowOf(caller).receiveResult(asked.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
}
