/*
 * Wires the update button to the presenter's remote firmware update and restarts the presenter on
 * every resume. The presenter ends the page through exit, which finishes the host activity.
 */
package com.telnevia.gimbal.ui.fragment

import android.os.Bundle
import android.view.View
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.RemoteControlContract
import com.telnevia.gimbal.presenter.RemoteControlPresenter
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * Remote control page: it stays while the remote is connected and offers the remote's firmware
 * update.
 */
class RemoteControlFragment : BaseMvpFragment<RemoteControlContract.View, RemoteControlContract.Presenter>(),
    RemoteControlContract.View {

    override fun getLayoutId(): Int = R.layout.fragment_remote_control

    override fun createPresenter(): RemoteControlContract.Presenter = RemoteControlPresenter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnUpdate).setOnClickListener { presenter.update(requireActivity(), Firmware.Type.REMOTE) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume rather than once, so coming back to the page from another screen
        // starts the presenter again.
        presenter.start()
    }

    override fun exit() {
        // activity may be null once the fragment is detached, and then nothing is finished.
        activity?.finish()
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
