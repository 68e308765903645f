/*
 * Tracks whether the scan page is stopped through lifecycle callbacks. It also holds the
 * auto-connect setting, stored in MMKV, with an in-memory override.
 */
package com.telnevia.gimbal.presenter

import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.commons.util.SystemUtils
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IView

abstract class BaseScanPresenter<V : IView, M : IModel>(view: V?, model: M?) : BasePresenter<V, M>(view, model), IScanPresenter {
    /**
     * Starts true, so the page counts as stopped until the first onStart.
     */
    private var pageStopped = true
    private var autoConnectOverride: Boolean? = null

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        pageStopped = false
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        pageStopped = true
    }

    override fun isPageStopped(): Boolean {
        return pageStopped
    }

    /**
     * Once setAutoConnect has run, the in-memory value wins. Otherwise the stored value is read,
     * and it defaults to true only when the app is not running in debug and internal functions are
     * off.
     */
    override fun isAutoConnect(): Boolean {
        return autoConnectOverride
                ?: DeviceUtils.mmkv.decodeBool(
                    "gimbal_auto_connect_gimbal",
                    !SystemUtils.isRunInDebug(BaseApplication.instance) && !DebugSettings.isInternalFunctionsEnabled()
                )
    }

    /**
     * Sets the override first, so later reads on this presenter skip storage.
     */
    override fun setAutoConnect(auto: Boolean) {
        autoConnectOverride = auto
        DeviceUtils.mmkv.encode("gimbal_auto_connect_gimbal", auto)
    }
}
