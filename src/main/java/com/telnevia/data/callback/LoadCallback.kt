/*
 * Delivers the loaded data, or reports that none could be had.
 */
package com.telnevia.data.callback

interface LoadCallback<T> {
    fun onLoaded(data: T)

    fun onDataNotAvailable()
}
