/*
 * Shows the connected-device screen, sizing a product image and a white background to the screen
 * and swapping the image when the presenter asks. relayoutViews runs after the view is created and
 * again on every configuration change, so the sizes follow rotation. Each view's FrameLayout
 * params are changed and then set back on the view so the new sizes are laid out.
 */
package com.telnevia.gimbal.ui.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import cn.wandersnail.commons.util.UiUtils

import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ConnectedContract
import com.telnevia.gimbal.presenter.ConnectedPresenter

class ConnectedFragment : BaseMvpFragment<ConnectedContract.View, ConnectedContract.Presenter>(),
    ConnectedContract.View {

    override fun getLayoutId(): Int = R.layout.fragment_connected

    override fun createPresenter(): ConnectedContract.Presenter = ConnectedPresenter(this)

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        relayoutViews()
    }

    /**
     * Computes sizes from the current screen and orientation. The white background always takes
     * half the screen height, and the product image keeps a fixed aspect ratio.
     */
    private fun relayoutViews() {
        val ivProductLayoutParams = requireView().findViewById<ImageView>(R.id.ivProduct).layoutParams as FrameLayout.LayoutParams
        val whiteBgLayoutParams = requireView().findViewById<View>(R.id.whiteBg).layoutParams as FrameLayout.LayoutParams
        whiteBgLayoutParams.height = (UiUtils.getDisplayScreenHeight() * 0.5).toInt()
        requireView().findViewById<View>(R.id.whiteBg).layoutParams = whiteBgLayoutParams
        if (AppUtils.instance.isPortrait()) {
            val width = UiUtils.getDisplayScreenWidth()
            ivProductLayoutParams.width = width
            // Portrait example: a 1080 px wide screen gives height 454 * 1080 / 473 = 1036 px and
            // side padding of 129 px.
            ivProductLayoutParams.height = (454f * width / 473).toInt() //源图比例
            val padding = (width * 0.12).toInt()
            requireView().findViewById<ImageView>(R.id.ivProduct).setPadding(padding, 0, padding, 0)
            // The negative top margin pulls the image up by 40 dp.
            ivProductLayoutParams.topMargin = -UiUtils.dp2px(40f)
        } else {
            // Landscape example: at 1080 x 2340 px and 3 px per dp, the width is 1080 - 120 = 960
            // px, the height is 921 px, and the top and bottom padding is 48 px.
            val width = UiUtils.getDisplayScreenHeight().coerceAtMost(UiUtils.getDisplayScreenWidth()) - UiUtils.dp2px(40f)
            ivProductLayoutParams.width = width
            ivProductLayoutParams.height = (454f * width / 473).toInt() //源图比例
            val padding = (width * 0.05).toInt()
            requireView().findViewById<ImageView>(R.id.ivProduct).setPadding(0, padding, 0, padding)
            ivProductLayoutParams.topMargin = 0
        }
        requireView().findViewById<ImageView>(R.id.ivProduct).layoutParams = ivProductLayoutParams
    }

    override fun updateProductImage(resId: Int) {
        requireView().findViewById<ImageView>(R.id.ivProduct).setImageResource(resId)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        relayoutViews()
    }

    /**
     * Tells the presenter the view is visible only once the scroll offset is back at zero or
     * below.
     */
    override fun onScroll(offsetPersent: Float, offsetDistance: Int) {
        if (offsetPersent <= 0) {
            presenter.onViewVisible()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
