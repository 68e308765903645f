/*
 * Fills the shared mode-list page with the presenter's supported follow modes, selects the mode it
 * reports through onModeChange, and sends the chosen mode through setMode; onSetResult then
 * reports the outcome.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.advancesettings.FollowModeContract
import com.telnevia.gimbal.presenter.advancesettings.FollowModePresenter

/**
 * The gimbal's current follow mode, as its state reports it, and a switch to another.
 */
class FollowModeActivity : ModeListActivity<FollowModeContract.View, FollowModeContract.Presenter>(),
    FollowModeContract.View {
    override val titleId = R.string.follow_mode

    override fun createPresenter(): FollowModeContract.Presenter = FollowModePresenter(this)

    override fun save(mode: Int) = presenter.setMode(mode)

    override fun supportedModes() = presenter.getSupportedModes().map { it.code }

    override fun onModeChange(mode: Int) = showMode(mode)

    /**
     * Only a successful save closes the page; on failure the page and its selection stay, so Save
     * can be pressed again.
     */
    override fun onSetResult(result: Boolean) {
        if (result) {
            ToastUtils.showShort(R.string.save_success)
            finish()
        } else {
            ToastUtils.showShort(R.string.save_fail)
        }
    }
}
