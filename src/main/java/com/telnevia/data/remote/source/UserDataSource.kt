/*
 * Declares the remote user operations: registering and logging in with or without a verification
 * code, requesting a code for a phone number, and loading or uploading a user figure from a file.
 * Each operation reports its result through a nullable callback.
 */
package com.telnevia.data.remote.source

import com.telnevia.data.DataSource
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import java.io.File

interface UserDataSource : DataSource {
    /** 注册 */
    fun register(account: String, callback: OperateCallback?)

    /** 登录 */
    fun login(account: String, callback: OperateCallback?)

    /** 申请验证码 */
    fun requestVerificationCode(phone: String, callback: OperateCallback?)

    /** 登录 */
    fun login(account: String, verificationCode: String, callback: OperateCallback?)

    /** 注册 */
    fun register(account: String, verificationCode: String, callback: OperateCallback?)

    fun getUserFigure(account: String, callback: LoadCallback<String>?)

    fun uploadUserFigure(account: String, file: File, callback: OperateCallback?)
}
