/*
 * Open base that gives each remote data source its own CloudRequester instance.
 */
package com.telnevia.data.remote.source

import com.telnevia.data.BaseDataSource
import com.telnevia.data.remote.CloudRequester

open class BaseRemoteDataSource : BaseDataSource() {
    protected val cloudRequester = CloudRequester()
}
