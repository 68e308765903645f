/*
 * Stores update results in the app database. Callback reads and saves go through compose and
 * addDisposable. The two list queries also have blocking forms that wait on the same DAO streams,
 * and deletes are scheduled directly onto the io scheduler with no result reported.
 */
package com.telnevia.data.local.source

import com.telnevia.data.BaseDataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.local.AppDatabase
import com.telnevia.data.local.entity.UpdateResult

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * 升级结果数据源
 */
class UpdateResultDataSourceImpl : BaseDataSource(), UpdateResultDataSource {

    private val updateResultDao = AppDatabase.instance.updateResultDao()

    override fun load(startTime: Long, callback: LoadCallback<UpdateResult>) {
        val disposable = compose(updateResultDao.load(startTime))
                .subscribe(Consumer {
                    callback.onLoaded(it)
                }, Consumer {
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun loadByDeviceAddr(deviceAddr: String): List<UpdateResult> {
        // blockingGet holds the calling thread until the DAO query finishes, and it rethrows any
        // error to the caller instead of turning it into a callback.
        return updateResultDao.loadByDeviceAddr(deviceAddr).blockingGet()
    }

    override fun loadByDeviceAddr(deviceAddr: String, callback: LoadCallback<List<UpdateResult>>) {
        val disposable = compose(updateResultDao.loadByDeviceAddr(deviceAddr))
                .subscribe(Consumer {
                    // An empty list still goes to onLoaded here, unlike the update log source,
                    // which reports empty lists as no data.
                    callback.onLoaded(it)
                }, Consumer {
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun loadAll(): List<UpdateResult> {
        // Same blocking behaviour as loadByDeviceAddr, applied to every stored result.
        return updateResultDao.loadAll().blockingGet()
    }

    override fun loadAll(callback: LoadCallback<List<UpdateResult>>) {
        val disposable = compose(updateResultDao.loadAll())
                .subscribe(Consumer {
                    callback.onLoaded(it)
                }, Consumer {
                    callback.onDataNotAvailable()
                })

        addDisposable(disposable)
    }

    override fun save(result: UpdateResult, callback: OperateCallback?) {
        // one thread in turn: a cancel record and the fail record right after it, under one start time, land in that order
        val disposable = compose(updateResultDao.save(result).subscribeOn(Schedulers.single()))
                .subscribe(Action { callback?.onSuccess() }, Consumer { callback?.onError(it) })

        addDisposable(disposable)
    }

    override fun delete(startTime: Long) {
        Schedulers.io().scheduleDirect {
            // Runs on an io thread with no disposable kept, so it cannot be cancelled and its
            // outcome is not reported.
            updateResultDao.delete(startTime)
        }
    }

    override fun deleteAll() {
        Schedulers.io().scheduleDirect {
            updateResultDao.deleteAll()
        }
    }
}
