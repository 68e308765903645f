// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_about: the views that its importers use.
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.widget.TextView
import com.telnevia.basic.widget.ArrowItem
import com.telnevia.gimbal.R

val Activity.itemOfficial: ArrowItem
    get() = findViewById(R.id.itemOfficial)

val Activity.itemServiceOutlet: ArrowItem
    get() = findViewById(R.id.itemServiceOutlet)

val Activity.tvVer: TextView
    get() = findViewById(R.id.tvVer)
