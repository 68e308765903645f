// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout ac_advance_scene: the views that its importers use.
package kotlinx.android.synthetic.main.ac_advance_scene

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R

val Activity.titleBar: SimpleTitleBar
    get() = findViewById(R.id.titleBar)

val Activity.rbNormal: RadioButton
    get() = findViewById(R.id.rbNormal)

val Activity.rbSmooth: RadioButton
    get() = findViewById(R.id.rbSmooth)

val Activity.rbSport: RadioButton
    get() = findViewById(R.id.rbSport)

val Activity.rbCustom: RadioButton
    get() = findViewById(R.id.rbCustom)

val Activity.layoutSceneSetting: LinearLayout
    get() = findViewById(R.id.layoutSceneSetting)

val Activity.layoutFollowSpeed: LinearLayout
    get() = findViewById(R.id.layoutFollowSpeed)

val Activity.sbFollowSpeed: SeekBar
    get() = findViewById(R.id.sbFollowSpeed)

val Activity.layoutFollowDead: LinearLayout
    get() = findViewById(R.id.layoutFollowDead)

val Activity.sbFollowDead: SeekBar
    get() = findViewById(R.id.sbFollowDead)
