// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_simple_recycler_list_page: the views that its importers use.
package kotlinx.android.synthetic.main.activity_simple_recycler_list_page

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R

val Activity.titleBar: SimpleTitleBar
    get() = findViewById(R.id.titleBar)

val Activity.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)
