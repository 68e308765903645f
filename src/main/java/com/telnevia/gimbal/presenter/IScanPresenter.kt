package com.telnevia.gimbal.presenter

/**
 * Extends the gimbal presenter contract with an auto-connect switch and a page-stopped query.
 */
interface IScanPresenter : IGimbalPresenter {
    fun isAutoConnect(): Boolean
    fun setAutoConnect(auto: Boolean)
    fun isPageStopped(): Boolean
}
