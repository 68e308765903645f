/*
 * Contract for a log keyed by start time: load the entries for one time, list all start times,
 * save, and delete one or all.
 */
package com.telnevia.data.local.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.UpdateLog

interface UpdateLogDataSource : DataSource {

    fun load(startTime: Long, callback: LoadCallback<List<UpdateLog>>)

    fun loadAllRecords(callback: LoadCallback<List<Long>>)

    fun save(log: UpdateLog)

    fun delete(startTime: Long)

    fun deleteAll()
}
