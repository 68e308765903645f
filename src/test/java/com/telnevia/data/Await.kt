package com.telnevia.data

import android.os.Looper
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds: the data sources work on the io scheduler and answer on
 * the main thread.
 */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}

/** What a load hands its LoadCallback: the data, or NONE for onDataNotAvailable. */
fun <T> loaded(load: (LoadCallback<T>) -> Unit): Any? {
    var value: Any? = null
    load(object : LoadCallback<T> {
        override fun onLoaded(data: T) {
            value = data
        }

        override fun onDataNotAvailable() {
            value = NONE
        }
    })
    awaitMain { value != null }
    return value
}

val NONE = Any()

/** What an operation hands its OperateCallback: true, or the error (false for none). */
class Done : OperateCallback {
    @Volatile var result: Any? = null

    override fun onSuccess() {
        result = true
    }

    override fun onError(t: Throwable?) {
        result = t ?: false
    }

    fun await(): Any? {
        awaitMain { result != null }
        return result
    }
}
