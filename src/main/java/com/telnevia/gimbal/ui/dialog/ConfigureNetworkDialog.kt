/*
 * Runs camera Wi-Fi setup as four pages in a view pager: camera brand, camera model, Wi-Fi list
 * and Wi-Fi connection. The presenter, built with this dialog as its view, drives navigation
 * through the View callbacks. showSupportedCameraList moves to page 1, showWifiList to page 2 and
 * showConnectWifi to page 3, while the back button steps one page back. Show and dismiss are
 * forwarded to every page, and closing or cancelling posts a cancel string on EventBus. rootPage
 * picks the opening page and is where the back button is hidden.
 */
package com.telnevia.gimbal.ui.dialog

import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.viewpager.BasePagerAdapter
import cn.wandersnail.widget.viewpager.TouchableViewPager

import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.model.AutoDismissController
import com.telnevia.basic.mvp.BaseMvpDialog
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.gimbal.model.DeviceDismissController
import com.telnevia.gimbal.presenter.ConfigureNetworkPresenter
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.gimbal.ui.pager.BaseConfigNetworkPager
import com.telnevia.gimbal.ui.pager.ConnectWifiPager
import com.telnevia.gimbal.ui.pager.SelectCameraBrandPager
import com.telnevia.gimbal.ui.pager.SelectCameraModelPager
import com.telnevia.gimbal.ui.pager.WifiListPager
import com.telnevia.lib.gimbal.entity.CameraInfo
import com.telnevia.lib.gimbal.entity.Firmware

import org.greenrobot.eventbus.EventBus

/**
 * rootPage is both the page the pager opens on and the page at which the back button is hidden, so
 * it must be a valid page index.
 */
class ConfigureNetworkDialog @JvmOverloads constructor(
    activity: FragmentActivity,
    title: String = "",
    private val rootPage: Int = 0
) : BaseMvpDialog<ConfigureNetworkContract.View, ConfigureNetworkContract.Presenter>(activity, AppResources.layout.dialog_configure_network),
    ConfigureNetworkContract.View {
    /**
     * Set by showWifiList so that onShow can refetch the list when the dialog opens at the Wi-Fi
     * list page; it stays 0 until a camera is chosen.
     */
    private var selectCameraId = 0
    private val viewPager = view.findViewById<TouchableViewPager>(AppResources.id.viewPager)
    private val selectCameraBrandPager = SelectCameraBrandPager(activity, this, presenter)
    private val selectCameraModelPager = SelectCameraModelPager(activity, this, presenter)
    private val wifiListPager = WifiListPager(activity, this, presenter)
    private val connectWifiPager = ConnectWifiPager(activity, this, presenter)
    private val ivBack = view.findViewById<View>(AppResources.id.ivBack)
    private val loadDialog = LoadDialog(activity)
    /**
     * List order is the page index (brand 0, model 1, Wi-Fi list 2, connect 3), and the hard-coded
     * setCurrentItem indices and PAGE_ constants rely on it.
     */
    private val pagers = ArrayList<BaseConfigNetworkPager>()

    init {
        // The dialog is square, sized to the shorter screen edge, so a 1080x2340 display gives a
        // 1080x1080 dialog.
        val minEdge = UiUtils.getDisplayScreenHeight().coerceAtMost(UiUtils.getDisplayScreenWidth())
        setSize(minEdge, minEdge)
        setAnimation(AppResources.style.DialogAnimFromTop)
        setDimAmount(0.3f)
        setCanceledOnTouchOutside(false)
        updateViews()
        pagers.add(selectCameraBrandPager)
        pagers.add(selectCameraModelPager)
        pagers.add(wifiListPager)
        pagers.add(connectWifiPager)
        viewPager.adapter = BasePagerAdapter(pagers)
        view.findViewById<View>(AppResources.id.ivClose).setOnClickListener {
            dismiss()
            // The close button posts the same event as onCancel, so listeners get a cancel whether
            // the user taps close or cancels the dialog.
            EventBus.getDefault().post("com.telnevia.gimbal.CANCEL_CONNECT_CAMERA_WIFI")
        }
        if (title.isNotEmpty()) {
            view.findViewById<TextView>(AppResources.id.tvTitle).text = title
        }
        ivBack.setOnClickListener {
            showPrevious()
        }
        // Passing false jumps straight to rootPage without a page-slide animation.
        viewPager.setCurrentItem(rootPage, false)
    }

    private fun updateBackVisibility() {
        ivBack.visibility = if (viewPager.currentItem == rootPage) View.INVISIBLE else View.VISIBLE
    }

    /**
     * In portrait the dialog hangs from the top, with two of its four corners rounded at 18dp; in
     * landscape it sits at the start edge with square corners.
     */
    private fun updateViews() {
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(ContextCompat.getColor(context, AppResources.color.setting_bg))
        if (AppUtils.isPortrait) {
            setGravity(Gravity.TOP)
            builder.round(0f, 0f, UiUtils.dp2pxF(18f), UiUtils.dp2pxF(18f))
        } else {
            setGravity(Gravity.START)
        }
        view.background = builder.build()
    }

    override fun createPresenter(): ConfigureNetworkContract.Presenter = ConfigureNetworkPresenter(this)

    override val autoDismissController: AutoDismissController?
        // Null when the presenter has no device, so auto-dismiss applies only with a device.
        get() = presenter.device?.let { DeviceDismissController(it, this) }

    override fun hideLoading() {
        loadDialog.dismiss()
    }

    override fun onCancel() {
        super.onCancel()
        EventBus.getDefault().post("com.telnevia.gimbal.CANCEL_CONNECT_CAMERA_WIFI")
    }

    /**
     * Reapplies gravity and corner shape for the new orientation, but only while the dialog is
     * visible.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (isShowing) {
            updateViews()
        }
    }

    override fun onConnectTimeout() {
        ToastUtils.showShort(AppResources.string.wifi_cnt_timeout)
    }

    override fun onConnected() {
        ToastUtils.showShort(AppResources.string.wifi_cnt_success)
        dismiss()
    }

    override fun onDismiss() {
        super.onDismiss()
        pagers.forEach {
            it.onDismiss()
        }
    }

    override fun onShow() {
        super.onShow()
        pagers.forEach {
            it.onShow()
        }

        // Opening directly on the Wi-Fi list skips showWifiList, so the list is fetched with
        // selectCameraId: 0 on the first show, or the last chosen camera on later shows.
        if (rootPage == PAGE_WIFI_LIST) {
            wifiListPager.getList(selectCameraId)
        }
    }

    /**
     * The SSID and camera id are stored on the connect page before switching to page 3, so that
     * page has them when it appears.
     */
    override fun showConnectWifi(ssid: ByteArray, cameraId: Int) {
        connectWifiPager.ssidBytes = ssid
        connectWifiPager.cameraId = cameraId
        viewPager.setCurrentItem(3)
        updateBackVisibility()
    }

    override fun showLoading() {
        loadDialog.show()
    }

    /**
     * OK opens the firmware update screen with the firmware type value under "type" and closes
     * this dialog; Cancel only closes the alert.
     */
    override fun showNeedDownloadFirmwareDialog(firmwareType: Firmware.Type) {
        DefaultAlertDialog(activity)
            .setMessage(AppResources.string.does_not_support_the_camera)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) {
                val intent = Intent(activity, FirmwareUpdateEntranceActivity::class.java)
                intent.putExtra("type", firmwareType.value)
                activity.startActivity(intent)
                dismiss()
            }
            .show()
    }

    override fun showPrevious() {
        // Steps back exactly one page, for example from 3 to 2; the back button then hides if page
        // 2 is rootPage.
        viewPager.setCurrentItem(viewPager.currentItem - 1)
        updateBackVisibility()
    }

    override fun showSupportedCameraList(list: List<CameraInfo>) {
        selectCameraModelPager.setData(list)
        // The model page gets its data before it is brought into view.
        viewPager.setCurrentItem(1)
        updateBackVisibility()
    }

    override fun showWifiList(cameraId: Int) {
        selectCameraId = cameraId
        // The camera id is recorded first so that a later onShow at the Wi-Fi list page can
        // refetch the list for the same camera.
        viewPager.setCurrentItem(2)
        wifiListPager.getList(cameraId)
        updateBackVisibility()
    }

    /**
     * These are the rootPage values callers can open the dialog on: the brand page or the Wi-Fi
     * list.
     */
    companion object {
        const val PAGE_SELECT_BRAND = 0
        const val PAGE_WIFI_LIST = 2
    }
}
