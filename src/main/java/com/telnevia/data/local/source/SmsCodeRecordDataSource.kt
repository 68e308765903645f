/*
 * Contract for reading one SMS code record by phone number and for writing a record, both
 * answering through callbacks.
 */
package com.telnevia.data.local.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.entity.SmsCodeRecord

interface SmsCodeRecordDataSource : DataSource {

    fun load(phone: String, callback: LoadCallback<SmsCodeRecord>)

    fun save(record: SmsCodeRecord, callback: OperateCallback? = null)
}
