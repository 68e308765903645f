/*
 * Implements the phone login contract's model as a thin pass-through to one UserDataSource from
 * DataSourceFactory, covering figure lookup, login, two registration paths and verification-code
 * requests. No state is kept here beyond that source, which destory clears.
 */
package com.telnevia.gimbalCamera.model

import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.gimbalCamera.contract.PhoneLoginContract

class PhoneLoginModel : PhoneLoginContract.Model {
    private val userDataSource = DataSourceFactory().getDataSource(UserDataSource::class.java)

    override fun getUserFigure(phone: String, callback: LoadCallback<String>) {
        userDataSource.getUserFigure(phone, callback)
    }

    override fun login(phone: String, callback: OperateCallback) {
        // Phone login passes the fixed literal "1234" as the second argument rather than any
        // user-entered value.
        userDataSource.login(phone, "1234", callback)
    }

    override fun register(phone: String, code: String, callback: OperateCallback) {
        userDataSource.register(phone, code, callback)
    }

    override fun registerByMob(phone: String, callback: OperateCallback) {
        userDataSource.register(phone, callback)
    }

    override fun requestVerificationCode(phone: String, callback: OperateCallback) {
        userDataSource.requestVerificationCode(phone, callback)
    }

    override fun destory() {
        userDataSource.clear()
    }
}
