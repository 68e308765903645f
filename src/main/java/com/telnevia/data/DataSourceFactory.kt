/*
 * Maps each supported data-source interface to its implementation class and builds an instance
 * through reflection, using the implementation's no-argument constructor. getDataSource calls
 * getDataSourceImplClass for the lookup, and every call returns a new object with no caching. An
 * unknown interface raises IllegalArgumentException, and reflection failures are rethrown as
 * RuntimeException carrying the cause.
 */
package com.telnevia.data

import com.telnevia.data.local.source.SmsCodeRecordDataSource
import com.telnevia.data.local.source.SmsCodeRecordDataSourceImpl
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateLogDataSourceImpl
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.data.local.source.UpdateResultDataSourceImpl
import com.telnevia.data.local.source.WifiDataSource
import com.telnevia.data.local.source.WifiDataSourceImpl
import com.telnevia.data.remote.source.FeedbackDataSource
import com.telnevia.data.remote.source.FeedbackDataSourceImpl
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.data.remote.source.UserDataSourceImpl
import java.lang.reflect.InvocationTargetException

class DataSourceFactory {
    /**
     * Classes are compared by exact identity, so a subinterface or an implementation class passed
     * in is not matched.
     */
    private fun <S : DataSource> getDataSourceImplClass(clazz: Class<S>): Class<out DataSource> {
        return when {
            clazz == WifiDataSource::class.java -> WifiDataSourceImpl::class.java
            clazz == UserDataSource::class.java -> UserDataSourceImpl::class.java
            clazz == FeedbackDataSource::class.java -> FeedbackDataSourceImpl::class.java
            clazz == SmsCodeRecordDataSource::class.java -> SmsCodeRecordDataSourceImpl::class.java
            clazz == UpdateLogDataSource::class.java -> UpdateLogDataSourceImpl::class.java
            clazz == UpdateResultDataSource::class.java -> UpdateResultDataSourceImpl::class.java
            else -> throw IllegalArgumentException("不支持的类: $clazz")
        }
    }

    fun <S : DataSource> getDataSource(clazz: Class<S>): S {
        // The IllegalArgumentException from the lookup is not in the catch list, so it reaches the
        // caller unwrapped.
        try {
            val constructor = getDataSourceImplClass(clazz).getDeclaredConstructor()
            // This lets private or internal no-argument constructors be called.
            constructor.isAccessible = true
            // The cast is unchecked under erasure, so it never fails at this point; each mapping
            // must pair an interface with a class that implements it.
            return constructor.newInstance() as S
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $clazz", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $clazz", e)
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $clazz", e)
        } catch (e: InvocationTargetException) {
            // InvocationTargetException wraps an exception thrown by the implementation's
            // constructor itself.
            throw RuntimeException("Cannot create an instance of $clazz", e)
        }
    }
}
