// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_internal_func: the views that its importers use.
package kotlinx.android.synthetic.main.activity_internal_func

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import cn.wandersnail.widget.LongPressView
import cn.wandersnail.widget.textview.SwitchButton
import com.telnevia.gimbal.R

/**
 * Each accessor calls findViewById anew; the plugin's accessors, used inside an Activity, cached
 * the views found per activity.
 */
val Activity.tvAppType: TextView
    get() = findViewById(R.id.tvAppType)

val Activity.sbInternalFunc: SwitchButton
    get() = findViewById(R.id.sbInternalFunc)

val Activity.layoutInternalFunc: LinearLayout
    get() = findViewById(R.id.layoutInternalFunc)

val Activity.tvUpdateLog: TextView
    get() = findViewById(R.id.tvUpdateLog)

val Activity.tvAddWaterMark: TextView
    get() = findViewById(R.id.tvAddWaterMark)

val Activity.layoutDeveloperFunc: LinearLayout
    get() = findViewById(R.id.layoutDeveloperFunc)

val Activity.sbServerTestEnvironment: SwitchButton
    get() = findViewById(R.id.sbServerTestEnvironment)

val Activity.tvTestServerConnection: TextView
    get() = findViewById(R.id.tvTestServerConnection)

val Activity.tvTestServerInterfaces: TextView
    get() = findViewById(R.id.tvTestServerInterfaces)

val Activity.tvDownloadLittleSnail: TextView
    get() = findViewById(R.id.tvDownloadLittleSnail)

val Activity.longPressView: LongPressView
    get() = findViewById(R.id.longPressView)
