/*
 * Room-style DAO calls are wrapped by compose and subscribed, and their outcomes are forwarded to
 * callbacks; each subscription is handed to addDisposable.
 */
package com.telnevia.data.local.source

import com.telnevia.data.BaseDataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.AppDatabase
import com.telnevia.data.local.entity.Wifi

class WifiDataSourceImpl : BaseDataSource(), WifiDataSource {
    private val wifiDao = AppDatabase.instance.wifiDao()

    override fun load(ssid: String, callback: LoadCallback<Wifi>) {
        // Any error from the DAO stream reaches the caller only as onDataNotAvailable; the
        // throwable is dropped.
        val d = compose(wifiDao.load(ssid))
                .subscribe({ wifi -> callback.onLoaded(wifi) }, { callback.onDataNotAvailable() })
        addDisposable(d)
    }

    override fun save(wifi: Wifi, callback: OperateCallback?) {
        // With a null callback, both success and error are ignored.
        val d = compose(wifiDao.insertOrUpdate(wifi))
                .subscribe({ callback?.onSuccess() }, { e -> callback?.onError(e) })
        addDisposable(d)
    }
}
