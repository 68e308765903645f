/*
 * Gives data sources a shared, synchronized list of RxJava disposables, plus helpers that apply
 * the general schedulers from SchedulerUtils to each reactive type. Subclasses register their
 * subscriptions with addDisposable, and clear disposes of all of them and empties the list.
 */
package com.telnevia.data

import cn.wandersnail.http.util.SchedulerUtils
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import java.util.LinkedList

/**
 * 通用的DataSource
 */
open class BaseDataSource : DataSource {
    private val disposables = LinkedList<Disposable>()

    @Synchronized
    protected fun addDisposable(disposable: Disposable) {
        // Pruning only runs once the list holds 100 or more entries; if none of them are disposed,
        // the list keeps growing past 100.
        if (disposables.size >= 100) {
            // 达到100时移除已经释放的
            val it = disposables.iterator()
            while (it.hasNext()) {
                val dis = it.next()
                if (dis.isDisposed) {
                    it.remove()
                }
            }
        }
        disposables.add(disposable)
    }

    override fun clear() {
        // This locks the same monitor as the @Synchronized addDisposable, so no add can interleave
        // with disposal.
        synchronized(this) {
            disposables.forEach { it.dispose() }
            disposables.clear()
        }
    }

    protected fun compose(completable: Completable) = completable.compose(SchedulerUtils.applyGeneralCompletableSchedulers())

    protected fun <T> compose(flowable: Flowable<T>) = flowable.compose(SchedulerUtils.applyGeneralFlowableSchedulers<T>())

    protected fun <T> compose(observable: Observable<T>) = observable.compose(SchedulerUtils.applyGeneralObservableSchedulers<T>())

    protected fun <T> compose(single: Single<T>) = single.compose(SchedulerUtils.applyGeneralSingleSchedulers<T>())
}
