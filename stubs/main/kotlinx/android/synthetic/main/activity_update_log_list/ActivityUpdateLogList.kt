// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_update_log_list: the views that its importers use.
package kotlinx.android.synthetic.main.activity_update_log_list

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.telnevia.gimbal.R
import net.lucode.hackware.magicindicator.MagicIndicator

val Activity.viewPager: ViewPager
    get() = findViewById(R.id.viewPager)

val Activity.magicIndicator: MagicIndicator
    get() = findViewById(R.id.magicIndicator)
