// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_help_and_feedback: the views that its importers use.
package kotlinx.android.synthetic.main.activity_help_and_feedback

import android.app.Activity
import com.telnevia.basic.widget.ArrowItem
import com.telnevia.gimbal.R

val Activity.itemMyFeedback: ArrowItem
    get() = findViewById(R.id.itemMyFeedback)
