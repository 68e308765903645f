/*
 * Contract for loading a Wifi record by SSID and saving one, with results reported through
 * callbacks.
 */
package com.telnevia.data.local.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.entity.Wifi

interface WifiDataSource : DataSource {

    fun load(ssid: String, callback: LoadCallback<Wifi>)

    fun save(wifi: Wifi, callback: OperateCallback? = null)
}
