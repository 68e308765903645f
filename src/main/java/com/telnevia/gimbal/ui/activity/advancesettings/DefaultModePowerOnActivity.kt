/*
 * Picks the follow mode the gimbal starts in, using the list, selection and save flow of
 * ModeListActivity. The offered modes are the keys of the device's follow-mode supported values,
 * or none without a device. Reads and writes go through the presenter, whose callbacks show a
 * toast and close the screen after a successful save.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.advancesettings.DefaultModePowerOnContract
import com.telnevia.gimbal.presenter.advancesettings.DefaultModePowerOnPresenter

/**
 * The follow mode the gimbal starts in when it is switched on.
 */
class DefaultModePowerOnActivity : ModeListActivity<DefaultModePowerOnContract.View, DefaultModePowerOnContract.Presenter>(),
    DefaultModePowerOnContract.View {
    override val titleId = R.string.default_mode_power_on

    override fun createPresenter(): DefaultModePowerOnContract.Presenter = DefaultModePowerOnPresenter(this)

    /**
     * The chosen mode is written to the gimbal by the presenter.
     */
    override fun save(mode: Int) = presenter.set(mode)

    // the modes it can start in are the follow modes the gimbal has
    override fun supportedModes() = presenter.device?.properties?.followModeProperty?.supportedValues?.let { values ->
        (0 until values.size()).map { values.keyAt(it) }
    } ?: emptyList()

    /**
     * A mode read from the gimbal is marked in the list.
     */
    override fun updateParams(mode: Int) = showMode(mode)

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(R.string.read_fail)
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(R.string.save_fail)
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(R.string.save_success)
        // Only a successful save ends the screen. Failures leave it open for another try.
        finish()
    }
}
