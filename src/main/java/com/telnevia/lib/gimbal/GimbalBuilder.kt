/*
 * Collects optional settings for a Gimbal through chained setters and then builds the single
 * Gimbal instance from them. Each setter stores its argument and returns the same builder. build
 * passes the whole builder to the Gimbal constructor and registers the result as
 * Gimbal.internalInstance.
 */
package com.telnevia.lib.gimbal

import androidx.annotation.Keep

import cn.wandersnail.commons.observer.Observable
import cn.wandersnail.commons.poster.ThreadMode

import com.telnevia.lib.gimbal.util.GimbalLogger

import java.util.concurrent.ExecutorService

/**
 * 配置构建器
 *
 */
@Keep
class GimbalBuilder {
    /**
     * These fields stay null, or false, until their setters are called. The Gimbal constructor
     * receives them through the builder.
     */
    internal var logger: GimbalLogger? = null
    internal var observable: Observable? = null
    internal var observeAnnotationRequired = false
    internal var executorService: ExecutorService? = null
    internal var methodDefaultThreadMode: ThreadMode? = null

    /**
     * 构建实例
     */
    fun build(): Gimbal {
        // The existence check and the assignment run under one lock on the Gimbal class. A second
        // build call, even a concurrent one, therefore throws instead of replacing the stored
        // instance.
        return synchronized(Gimbal::class.java) {
            if (Gimbal.internalInstance != null) {
                throw RuntimeException("Gimbal instance already exists. It can only be instantiated once.")
            }
            Gimbal(this).apply {
                Gimbal.internalInstance = this
            }
        }
    }

    /**
     * 设置线程池，用于执行逻辑
     */
    fun setExecutorService(executorService: ExecutorService): GimbalBuilder {
        this.executorService = executorService
        return this
    }

    /**
     * 日志记录器
     */
    fun setLogger(logger: GimbalLogger): GimbalBuilder {
        this.logger = logger
        return this
    }

    /**
     * 方法默认线程模式
     */
    fun setMethodDefaultThreadMode(mode: ThreadMode): GimbalBuilder {
        methodDefaultThreadMode = mode
        return this
    }

    /**
     * 设置对象订阅中心，用于转发蓝牙框架回调
     */
    fun setObservable(observable: Observable): GimbalBuilder {
        this.observable = observable
        return this
    }

    /**
     * 是否要求方法必须有{@link cn.wandersnail.commons.poster.Observe}注解才订阅
     */
    fun setObserveAnnotationRequired(observeAnnotationRequired: Boolean): GimbalBuilder {
        this.observeAnnotationRequired = observeAnnotationRequired
        return this
    }
}
