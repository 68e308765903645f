/*
 * Provides the shared get and set flow for device parameter requesters. Subclasses supply the
 * requests to queue on a general params builder, a cache check, and a way to build the result from
 * the device cache. get either serves the cached value or sends requests and reports through
 * onGetResult. set queues the subclass's set requests and reports through onSetResult. The latest
 * callbacks are kept in fields, so overlapping calls report only to the most recent caller.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.transport.GimbalDevice

@Keep
abstract class BaseExtensionRequester<GD, SD>(val device: GimbalDevice) : ExtensionRequester<GD, SD> {

    /**
     * Main-looper handler, used only to post the delayed success of a set.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Overwritten by each get or set call, so a reply that arrives after a newer call is reported
     * to the newer callback.
     */
    private var callback: OnGetCallback<GD>? = null
    private var setCallback: OnSetCallback? = null
    /**
     * Resolved once at construction for this device, so Gimbal.instance must already be usable
     * when any requester is created.
     */
    private val requesterProvider: RequesterProvider = Gimbal.instance.getRequesterProvider(device)

    protected val context: Context = Gimbal.instance.context

    override fun get(refresh: Boolean, callback: OnGetCallback<GD>?) {
        this.callback = callback
        // A refresh goes out when it is requested or when the cache is incomplete, and onGet runs
        // right after the request is sent.
        if (refresh || !hasCache()) {
            val builder = requesterProvider.generalRequestBuilder
            addGetRequests(builder)
            builder.setCallback(object : GeneralParamsRequesterBuilder.Callback {
                override fun onSuccess(responses: MutableList<out ResponseEvent>) {
                    onGetResult(true, responses)
                }

                override fun onFail(responses: MutableList<out ResponseEvent>?) {
                    onGetResult(false, responses)
                }
            })
            builder.buildAndExecGet()
            onGet()
        }else{
            // With a full cache, the caller receives the cached value at once. The same requests
            // then go out again without a callback set on this builder, so the caller is not told
            // about the refreshed result.
            callback?.onSuccess(createParams())
            val builder = requesterProvider.generalRequestBuilder
            addGetRequests(builder)
            builder.buildAndExecGet()
        }
    }

    override fun set(data: SD, callback: OnSetCallback?) {
        setCallback = callback
        val builder = requesterProvider.generalRequestBuilder
        addSetRequests(builder, data)
        builder.setCallback(object : GeneralParamsRequesterBuilder.Callback {
            override fun onSuccess(responses: MutableList<out ResponseEvent>) {
                // Report success on the main thread after a short delay
                handler.postDelayed({
                    onSetResult(true, responses)
                }, 150)
            }

            override fun onFail(responses: MutableList<out ResponseEvent>?) {
                // Failure passes null responses to onSetResult and is reported without the delay
                // that success gets.
                onSetResult(false, null)
            }
        })
        builder.buildAndExecSet()
        onSet()
    }

    protected abstract fun addSetRequests(
        builder: GeneralParamsRequesterBuilder,
        data: SD
    )

    protected abstract fun addGetRequests(builder: GeneralParamsRequesterBuilder)

    /**
     * In this class createParams is called only after hasCache returned true, so implementations
     * may assume a full cache.
     */
    internal abstract fun createParams(): GD

    internal abstract fun hasCache(): Boolean

    protected open fun onGetResult(result: Boolean, responses: MutableList<out ResponseEvent>?) {
        // A successful reply still counts as a failure if the cache is incomplete afterwards,
        // because createParams needs a full cache.
        if (result && hasCache()) {
            callback?.onSuccess(createParams())
        } else {
            callback?.onFail("普通失败")
        }
    }

    /**
     * Hook that runs after a get request has been sent. It does nothing by default.
     */
    protected open fun onGet() {

    }

    protected open fun onSetResult(result: Boolean, responses: MutableList<out ResponseEvent>?) {
        if (result) {
            setCallback?.onSuccess()
        } else {
            setCallback?.onFail("普通失败")
        }
    }

    protected open fun onSet() {

    }
}
