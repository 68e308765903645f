// Stand-in for the view accessors that the Kotlin Android Extensions plugin (refused by Kotlin 1.8+)
// made from layout activity_instruction_tuorial: the views that its importers use.
package kotlinx.android.synthetic.main.activity_instruction_tuorial

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.manfrotto.gimbal.R
import com.telnevia.basic.widget.SimpleTitleBar
import net.lucode.hackware.magicindicator.MagicIndicator

val Activity.titleBar: SimpleTitleBar
    get() = findViewById(R.id.titleBar)

val Activity.viewPager: ViewPager
    get() = findViewById(R.id.viewPager)

val Activity.magicIndicator: MagicIndicator
    get() = findViewById(R.id.magicIndicator)
