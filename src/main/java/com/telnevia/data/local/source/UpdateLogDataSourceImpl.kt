/*
 * Keeps update logs in the app database. Reads go through compose, are registered with
 * addDisposable and report through callbacks. Writes and deletes are instead scheduled straight
 * onto the io scheduler, with no callback and nothing kept to cancel them.
 */
package com.telnevia.data.local.source

import com.telnevia.data.BaseDataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.AppDatabase
import com.telnevia.data.local.entity.UpdateLog

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UpdateLogDataSourceImpl : BaseDataSource(), UpdateLogDataSource {

    private val updateLogDao = AppDatabase.instance.updateLogDao()

    override fun load(startTime: Long, callback: LoadCallback<List<UpdateLog>>) {
        val disposable = compose(updateLogDao.load(startTime))
                .subscribe(Consumer {
                    // An empty result is treated the same as a failed query, so callers get
                    // onLoaded only when there is at least one entry.
                    if (it.isEmpty()) {
                        callback.onDataNotAvailable()
                    } else {
                        callback.onLoaded(it)
                    }
                }, Consumer {
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun loadAllRecords(callback: LoadCallback<List<Long>>) {
        val disposable = compose(updateLogDao.loadAllRecords())
                .subscribe(Consumer {
                    if (it.isEmpty()) {
                        callback.onDataNotAvailable()
                    } else {
                        callback.onLoaded(it)
                    }
                }, Consumer {
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun save(log: UpdateLog) {
        Schedulers.io().scheduleDirect {
            // onErrorComplete turns a failed save into completion, so the bare subscribe() has no
            // error to pass to the global RxJava handler and the failure goes unseen.
            updateLogDao.save(log).onErrorComplete().subscribe()
        }
    }

    override fun delete(startTime: Long) {
        Schedulers.io().scheduleDirect {
            updateLogDao.delete(startTime)
        }
    }

    override fun deleteAll() {
        Schedulers.io().scheduleDirect {
            updateLogDao.deleteAll()
        }
    }
}
