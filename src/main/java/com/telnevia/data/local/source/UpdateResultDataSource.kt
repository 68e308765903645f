/*
 * Contract for update results keyed by start time and device address. The list queries come in two
 * forms: one returns the rows directly and the other delivers them through a callback.
 */
package com.telnevia.data.local.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.entity.UpdateResult

interface UpdateResultDataSource : DataSource {

    fun load(startTime: Long, callback: LoadCallback<UpdateResult>)

    fun loadByDeviceAddr(deviceAddr: String): List<UpdateResult>

    fun loadByDeviceAddr(deviceAddr: String, callback: LoadCallback<List<UpdateResult>>)

    fun loadAll(): List<UpdateResult>

    fun loadAll(callback: LoadCallback<List<UpdateResult>>)

    fun save(result: UpdateResult, callback: OperateCallback? = null)

    fun delete(startTime: Long)

    fun deleteAll()
}
