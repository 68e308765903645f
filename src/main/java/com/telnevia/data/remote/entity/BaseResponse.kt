package com.telnevia.data.remote.entity

/**
 * The envelope of every answer of the cloud server: code (CloudRequester.CODE_*) and message.
 */
open class BaseResponse {
    var code = 0
    var message: String? = null
}
