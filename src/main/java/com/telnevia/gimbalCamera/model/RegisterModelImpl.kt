/*
 * Register model that passes each register request, with its email and callback, straight to a
 * user data source from DataSourceFactory; destory clears that source.
 */
package com.telnevia.gimbalCamera.model

import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.gimbalCamera.contract.RegisterContract

class RegisterModelImpl : RegisterContract.Model {
    private val userDataSource = DataSourceFactory().getDataSource(UserDataSource::class.java)
    override fun destory() {
        userDataSource.clear()
    }

    override fun register(mail: String, callback: OperateCallback) {
        userDataSource.register(mail, callback)
    }
}
