/*
 * Turns joystick and slide input into presenter.move calls and shows the gimbal state the
 * presenter pushes back. onViewCreated builds the controls only if presenter.initialize succeeds,
 * and shows each one only where the presenter reports support. The presenter then calls back with
 * follow modes, camera mode and state, battery, connection changes and exit. The follow-mode radio
 * group is rebuilt from the supported modes, and the timelapse path dialog is created on first use
 * and kept until the view is destroyed.
 */
package com.telnevia.gimbal.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.JoystickControlContract
import com.telnevia.gimbal.presenter.JoystickControlPresenter
import com.telnevia.gimbal.ui.dialog.ConfigureNetworkDialog
import com.telnevia.gimbal.ui.dialog.TimelapsePathDialog
import com.telnevia.gimbal.widget.JoystickSurfaceView
import com.telnevia.gimbal.widget.SlideView

/**
 * Remote joystick page: the pad turns course and pitch, the slide turns roll, with reset, follow
 * mode, camera mode, camera Wi-Fi and timelapse path where the gimbal supports them.
 */
class RemoteJoystickFragment : BaseMvpFragment<JoystickControlContract.View, JoystickControlContract.Presenter>(),
    JoystickControlContract.View, JoystickSurfaceView.JoystickCallback {
    private var loadDialog: LoadDialog? = null
    private var timelapsePathDialog: TimelapsePathDialog? = null

    override fun getLayoutId(): Int = R.layout.fragment_remote_joystick

    override fun createPresenter(): JoystickControlContract.Presenter = JoystickControlPresenter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On failure the page is left without listeners and loadDialog stays null, so showLoading
        // and hideLoading do nothing.
        if (!presenter.initialize(requireActivity())) return
        loadDialog = LoadDialog(requireActivity())
        view.findViewById<JoystickSurfaceView>(R.id.joystick).callback = this
        val slide = view.findViewById<SlideView>(R.id.slideRoll)
        slide.visibility = if (presenter.isRollControlSupported) View.VISIBLE else View.GONE
        // Roll passes true, a fixed angle of 0, and the scroll value as the radius against half
        // the slide width: 150 on a 600-pixel slide is half of 300.
        slide.setOnScrollChangedListener { presenter.move(true, 0, it, slide.width / 2) }
        view.findViewById<View>(R.id.btnReset).setOnClickListener { presenter.resetPosition() }
        val cameraVisibility = if (presenter.isCameraConnectionSupported) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.btnCameraMode).apply {
            visibility = cameraVisibility
            setOnClickListener { presenter.switchCameraMode() }
        }
        view.findViewById<View>(R.id.btnCameraWifi).apply {
            visibility = cameraVisibility
            setOnClickListener {
                // the keyboard's layout decides which cameras it serves, so it is read first
                if (presenter.isKeyboardFirmwareTypeGet) {
                    ConfigureNetworkDialog(requireActivity()).show()
                } else {
                    // This tap only starts the read; the dialog opens on a later tap, once the
                    // type is known.
                    presenter.getKeyboardFirmwareType()
                }
            }
        }
        view.findViewById<View>(R.id.btnTimelapsePath).apply {
            visibility = if (presenter.isTimelapsePathSupported) View.VISIBLE else View.GONE
            setOnClickListener {
                // Built on the first tap and reused, so later taps show the same instance.
                val dialog = timelapsePathDialog ?: TimelapsePathDialog(requireActivity()).also { timelapsePathDialog = it }
                dialog.show()
            }
        }
    }

    override fun onDestroyView() {
        // The dialog is destroyed and forgotten with the view, so a rebuilt view creates a new
        // one.
        timelapsePathDialog?.destroy()
        timelapsePathDialog = null
        loadDialog?.dismiss()
        super.onDestroyView()
    }

    private fun totalRadius() = requireView().findViewById<JoystickSurfaceView>(R.id.joystick).totalRadius

    override fun onJoystickStartMove() {
    }

    override fun onJoystickDirectionChange(angleInDegree: Int, radius: Int) {
        // The pad's own totalRadius is the full range against which the radius is measured.
        presenter.move(false, angleInDegree, radius, totalRadius())
    }

    override fun onJoystickBackToCenter() {
        // Back at the centre, a zero radius is sent.
        presenter.move(false, 0, 0, totalRadius())
    }

    override fun updateFollowModeViews() {
        val group = view?.findViewById<RadioGroup>(R.id.rgFollowMode) ?: return
        // The listener is removed first, so removing and adding buttons cannot trigger
        // setFollowMode.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        presenter.getSupportedModes().filterNotNull().sorted().forEach { mode ->
            group.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                // The mode is kept as the tag; onFollowModeChange finds the button by it, and the
                // listener reads it back.
                tag = mode
                text = getString(R.string.gimbal_follow_mode_value, mode)
            })
        }
        group.setOnCheckedChangeListener { g, checkedId ->
            val button = g.findViewById<View>(checkedId)
            // isPressed separates a user's tap from a check made in code, so onFollowModeChange
            // does not send the mode back to the gimbal.
            if (button != null && button.isPressed) presenter.setFollowMode(button.tag as Int)
        }
    }

    override fun onFollowModeChange(mode: Int) {
        // A mode with no button leaves the check unchanged.
        view?.findViewById<RadioGroup>(R.id.rgFollowMode)?.findViewWithTag<RadioButton>(mode)?.isChecked = true
    }

    override fun onCameraModeChange(mode: Int) {
        view?.findViewById<TextView>(R.id.tvCameraMode)?.text = getString(R.string.gimbal_camera_mode_value, mode)
    }

    override fun onCameraConnectionSateChange(connected: Boolean) {
        view?.findViewById<TextView>(R.id.tvCameraState)
            ?.setText(if (connected) R.string.gimbal_camera_connected else R.string.gimbal_camera_disconnected)
    }

    override fun onGimbalBatLevel(level: Int) {
        view?.findViewById<TextView>(R.id.tvBattery)?.text = getString(R.string.gimbal_battery_level, level)
    }

    override fun onGimbalConnected() {
        // Each new connection reads the parameters again.
        presenter.readNecessaryParams()
    }

    override fun onGimbalDisconnected() {
        hideLoading()
        timelapsePathDialog?.dismiss()
    }

    override fun showGetKeyboardFirmwareTypeFail() {
        ToastUtils.showShort(R.string.read_fail)
    }

    override fun exit() {
        activity?.finish()
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }
}
