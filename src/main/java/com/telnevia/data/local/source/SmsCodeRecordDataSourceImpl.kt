/*
 * Serves SMS code records from the app database, running each DAO stream through compose and
 * handing every subscription to addDisposable.
 */
package com.telnevia.data.local.source

import com.telnevia.data.BaseDataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.AppDatabase
import com.telnevia.data.local.entity.SmsCodeRecord

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class SmsCodeRecordDataSourceImpl : BaseDataSource(), SmsCodeRecordDataSource {

    private val smsCodeRecordDao = AppDatabase.instance.smsCodeRecordDao()

    override fun load(phone: String, callback: LoadCallback<SmsCodeRecord>) {
        val disposable = compose(smsCodeRecordDao.load(phone))
                .subscribe(Consumer {
                    callback.onLoaded(it)
                }, Consumer {
                    // Every lookup failure is reported as no data, and the error itself is
                    // dropped.
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun save(record: SmsCodeRecord, callback: OperateCallback?) {
        // With a null callback the write still runs and its outcome is dropped, because both
        // handlers use safe calls.
        val disposable = compose(smsCodeRecordDao.insertOrUpdate(record))
                .subscribe(Action { callback?.onSuccess() }, Consumer { callback?.onError(it) })

        addDisposable(disposable)
    }
}
