// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_login: the views that its importers use.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.ImageView
import com.telnevia.gimbalCamera.R

val Activity.ivLogo: ImageView
    get() = findViewById(R.id.ivLogo)
