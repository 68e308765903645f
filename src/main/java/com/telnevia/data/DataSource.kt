package com.telnevia.data

/**
 * A source of data. clear() drops the requests it still has running, so their callbacks no longer
 * come.
 */
interface DataSource {
    fun clear()
}
