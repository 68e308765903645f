/*
 * Hosts two swipeable tabs, tutorial and then instructions, for one item whose name, path and
 * three URLs come from intent extras. onCreate reads all five values and finishes at once if any
 * is missing. It then passes the URLs to the fragments as arguments, puts the fragments in a
 * ViewPager and binds a MagicIndicator tab strip to that pager. The title bar's end text opens the
 * FAQ URL in WebViewActivity.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.viewpager.BaseFragmentPagerAdapter
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbalCamera.ui.fragment.InstructionFragment
import com.telnevia.gimbalCamera.ui.fragment.TutorialFragment
import com.manfrotto.gimbal.R
import kotlinx.android.synthetic.main.activity_instruction_tuorial.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class InstructionTutorialActivity : BaseActivity() {
    /**
     * An empty string marks a missing extra, and onCreate checks for it.
     */
    private var instructionUrl = ""
    private var faqUrl = ""
    private var tutorialUrl = ""
    private var path = ""
    private var title = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction_tuorial)
        instructionUrl = intent.getStringExtra(INSTRUCTION_URL_EXTRA) ?: ""
        title = intent.getStringExtra("name") ?: ""
        faqUrl = intent.getStringExtra(FAQ_URL_EXTRA) ?: ""
        tutorialUrl = intent.getStringExtra(TUTORIAL_URL_EXTRA) ?: ""
        path = intent.getStringExtra("path") ?: ""
        // All five values are required. Callers must also pass "name" and "path", which have no
        // constants. Returning right after finish keeps any views from being set up.
        if (instructionUrl.isEmpty() || faqUrl.isEmpty() || tutorialUrl.isEmpty() || title.isEmpty() || path.isEmpty()) {
            finish()
            return
        }
        titleBar.setStartText(title)
        titleBar.setStartTextVisible(true)
        titleBar.setTitleTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        titleBar.setEndTextClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // A name of "X" gives the page title "X - FAQ".
            intent.putExtra("title", "$title - FAQ")
            intent.putExtra("url", faqUrl)
            startActivity(intent)
        }

        val instructionFragment = InstructionFragment()
        val tutorialFragment = TutorialFragment()
        // The tutorial fragment gets only the URL; the instruction fragment also gets the path.
        tutorialFragment.arguments = Bundle().apply {
            putString("url", tutorialUrl)
        }
        instructionFragment.arguments = Bundle().apply {
            putString("url", instructionUrl)
            putString("path", path)
        }

        // The list order fixes the page indices: 0 is the tutorial and 1 is the instructions. The
        // titles array must follow the same order.
        viewPager.adapter = BaseFragmentPagerAdapter(supportFragmentManager, arrayListOf(tutorialFragment, instructionFragment))
        val navigator = CommonNavigator(this).apply {
            // Adjust mode spreads the two tabs across the full width.
            isAdjustMode = true
        }
        // The tab count comes from this array, so adding a page also needs a title here.
        val titles = arrayOf(getString(R.string.tutorial), getString(R.string.instructions))
        navigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // The indicator is a 2 dp blue line whose width follows the width of the title
                // content.
                indicator.lineHeight = UiUtils.dp2pxF(2f)
                indicator.setColors(ContextCompat.getColor(context, com.telnevia.data.R.color.text_color_blue))
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val view = ColorTransitionPagerTitleView(context).apply {
                    selectedColor = ContextCompat.getColor(context, com.telnevia.data.R.color.text_color_blue)
                    normalColor = ContextCompat.getColor(context, com.telnevia.data.R.color.text_color_hint)
                    text = titles[index]
                    // Tapping a title jumps the pager to the page at the same index.
                    setOnClickListener { viewPager.currentItem = index }
                }
                return view
            }
        }
        magicIndicator.navigator = navigator
        // The bind forwards the pager's scroll and selection events, so the highlighted tab
        // follows swipes.
        ViewPagerHelper.bind(magicIndicator, viewPager)
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    /**
     * These are the extra keys that callers use for the three URLs.
     */
    companion object {
        const val INSTRUCTION_URL_EXTRA = "instruction_url"
        const val FAQ_URL_EXTRA = "faq_url"
        const val TUTORIAL_URL_EXTRA = "tutorial_url"
    }
}
