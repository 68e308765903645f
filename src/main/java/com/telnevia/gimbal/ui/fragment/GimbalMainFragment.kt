/*
 * Hosts the scan and connected child pages inside a PullSwitchView and keeps the tab's header
 * current. The presenter drives the state text and which page is open through the updateState
 * calls, showScanPage and showConnectedPage, and reads isScanPageVisible back. Separately, the
 * gimbal service pushes battery and follow mode into the header through stateObserver, which is
 * registered with the view and unregistered when the view is destroyed. Scrolling of the pull view
 * is forwarded to the child fragments, and the entry list opens pages, dialogs or service screens
 * by position.
 */
package com.telnevia.gimbal.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.GimbalMainContract
import com.telnevia.gimbal.model.entity.GimbalSettingFuncProperty
import com.telnevia.gimbal.presenter.GimbalMainPresenter
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.gimbal.ui.activity.GimbalAdvanceSettingsActivity
import com.telnevia.gimbal.ui.activity.RemoteControlActivity
import com.telnevia.gimbal.ui.activity.RemoteJoystickActivity
import com.telnevia.gimbal.ui.activity.SomatosensoryActivity
import com.telnevia.gimbal.ui.dialog.ConfigureNetworkDialog
import com.telnevia.gimbal.ui.dialog.TimelapsePathDialog
import com.telnevia.gimbal.widget.PullSwitchView
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.router.gimbal.GimbalStateObserver

/**
 * The gimbal tab of home: the scan page folded above the connected page (ConnectedFragment), with
 * the connected gimbal's name, battery and mode, and the entries to what the module offers.
 */
class GimbalMainFragment : BaseMvpFragment<GimbalMainContract.View, GimbalMainContract.Presenter>(), GimbalMainContract.View {
    private val service by lazy { GimbalModule.getInstance().getGimbalService() }
    /**
     * Looks the views up on each call and skips them through view?, so a state pushed while no
     * view exists does nothing.
     */
    private val stateObserver = object : GimbalStateObserver {
        override fun onGimbalState(followMode: Int, courseAngle: Float, rollAngle: Float, pitchAngle: Float, batLevel: Int) {
            view?.findViewById<TextView>(R.id.tvBattery)?.text = getString(R.string.gimbal_battery_level, batLevel)
            view?.findViewById<TextView>(R.id.tvMode)?.text = getString(R.string.gimbal_follow_mode, followMode)
        }
    }

    override fun getLayoutId() = R.layout.fragment_gimbal_main

    override fun createPresenter(): GimbalMainContract.Presenter = GimbalMainPresenter(this)

    private val pullSwitchView get() = requireView().findViewById<PullSwitchView>(R.id.pullSwitchView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Children are added only once: when the view is rebuilt, the fragment manager already
        // holds them, and adding them again would stack duplicates. commitNow attaches them before
        // the rest of onViewCreated runs.
        if (childFragmentManager.findFragmentById(R.id.connectedContainer) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.connectedContainer, ConnectedFragment())
                .add(R.id.scanContainer, ScanFragment())
                .commitNow()
        }
        pullSwitchView.onScrollListener = object : PullSwitchView.OnScrollListener {
            override fun onScroll(offsetPersent: Float, offsetDistance: Int) {
                // Only children that implement PullSwitchView.OnScrollListener receive the
                // offsets; the safe cast skips the others.
                childFragmentManager.fragments.forEach { (it as? PullSwitchView.OnScrollListener)?.onScroll(offsetPersent, offsetDistance) }
            }
        }
        view.findViewById<View>(R.id.tvScan).setOnClickListener { service.goScan(requireActivity()) }
        val entries = resources.getStringArray(R.array.gimbal_entries)
        val lvEntries = view.findViewById<ListView>(R.id.lvEntries)
        lvEntries.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, entries)
        // The row's view is passed along because the tutorial entry needs it for its click.
        lvEntries.onItemClickListener = AdapterView.OnItemClickListener { _, v, position, _ -> openEntry(position, v) }
        service.register(stateObserver)
    }

    /**
     * The entries, in the order of the gimbal_entries array.
     */
    private fun openEntry(position: Int, v: View) {
        val activity = requireActivity()
        // Positions must follow the gimbal_entries order: tapping the sixth row (position 5) opens
        // the timelapse path dialog, and positions past 8 do nothing.
        when (position) {
            0 -> service.goSettings(activity)
            1 -> startActivity(Intent(activity, GimbalAdvanceSettingsActivity::class.java)
                .putExtra("property", GimbalSettingFuncProperty()))
            2 -> jumpToJoystickPage()
            3 -> jumpToRemoteControlPage()
            4 -> startActivity(Intent(activity, SomatosensoryActivity::class.java))
            5 -> TimelapsePathDialog(activity).show()
            6 -> ConfigureNetworkDialog(activity).show()
            7 -> startActivity(Intent(activity, FirmwareUpdateEntranceActivity::class.java))
            // Does nothing when no device is current.
            8 -> GimbalModule.getInstance().currentDevice?.let { TutorialClickListener(it).onClick(v) }
        }
    }

    override fun onDestroyView() {
        // Pairs with register in onViewCreated, so a rebuilt view does not leave an extra observer
        // behind.
        service.unregister(stateObserver)
        super.onDestroyView()
    }

    private fun setState(resId: Int) {
        // requireView throws when no view exists, so state updates must arrive while the view is
        // alive.
        requireView().findViewById<TextView>(R.id.tvState).setText(resId)
    }

    override fun updateStateToScanning() = setState(R.string.bluetooth_scanning)

    override fun updateStateToNoDeviceFound() = setState(R.string.gimbal_no_device_found)

    override fun updateStateToSelectDevice() = setState(R.string.discover_device)

    override fun updateStateToConnected() = setState(R.string.connect_successfully)

    override fun relayoutViews() {
        pullSwitchView.requestLayout()
    }

    override fun showConnectedPage(smoothScroll: Boolean, properties: BleProperties) {
        requireView().findViewById<TextView>(R.id.tvDeviceName).text = properties.officialModel
        requireView().findViewById<View>(R.id.layoutDevice).visibility = View.VISIBLE
        // Collapsing the pull view is how the connected page is brought up; expand in showScanPage
        // reveals the scan page again.
        pullSwitchView.collapse(smoothScroll)
    }

    override fun showScanPage(smoothScroll: Boolean) {
        requireView().findViewById<View>(R.id.layoutDevice).visibility = View.GONE
        pullSwitchView.expand(smoothScroll)
    }

    /**
     * The camera page is not in this program.
     */
    override fun jumpToCameraPage() {
    }

    override fun jumpToJoystickPage() {
        startActivity(Intent(requireActivity(), RemoteJoystickActivity::class.java))
    }

    override fun jumpToRemoteControlPage() {
        startActivity(Intent(requireActivity(), RemoteControlActivity::class.java))
    }

    override val isPageVisible: Boolean
        get() = isVisible

    /**
     * view is checked first because pullSwitchView goes through requireView, which throws when
     * there is no view.
     */
    override val isScanPageVisible: Boolean
        get() = view != null && pullSwitchView.isOpened

    override fun onFirmwareCheckResult(hasNew: Boolean) {
        requireView().findViewById<View>(R.id.ivUpgrade).visibility = if (hasNew) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
