/*
 * Implements the email login contract's model as a pass-through to one UserDataSource obtained
 * from DataSourceFactory, forwarding figure lookup and login unchanged; destory clears that source
 * when the caller is finished with it.
 */
package com.telnevia.gimbalCamera.model

import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.gimbalCamera.contract.EmailLoginContract

class EmailLoginModel : EmailLoginContract.Model {
    private val userDataSource = DataSourceFactory().getDataSource(UserDataSource::class.java)

    override fun getUserFigure(mail: String, callback: LoadCallback<String>) {
        userDataSource.getUserFigure(mail, callback)
    }

    override fun login(mail: String, callback: OperateCallback) {
        userDataSource.login(mail, callback)
    }

    override fun destory() {
        userDataSource.clear()
    }
}
