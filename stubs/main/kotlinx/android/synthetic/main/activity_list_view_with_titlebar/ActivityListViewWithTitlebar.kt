// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_list_view_with_titlebar: the views that its importers use.
package kotlinx.android.synthetic.main.activity_list_view_with_titlebar

import android.app.Activity
import android.widget.ListView
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R

val Activity.titleBar: SimpleTitleBar
    get() = findViewById(R.id.titleBar)

val Activity.lv: ListView
    get() = findViewById(R.id.lv)
