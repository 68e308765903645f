/*
 * Runs the Wi-Fi password page. It shows the chosen SSID, fills in any password saved for it, and
 * on confirmation saves the password and sends the SSID and then the password to the device. A
 * main-thread handler orders the steps. The password follows 200 ms after the SSID. A state query
 * runs 12 s later and a timeout fires at 15 s. WifiEventObserver cancels both pending tasks when
 * the device reports a matching connection. The observer is registered in onShow and removed in
 * onDismiss, which also drops every pending handler task.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.ToastUtils

import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.Wifi
import com.telnevia.data.local.source.WifiDataSource
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.KeyboardWifiState
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.SetRequest

class ConnectWifiPager(
    context: Context,
    view: ConfigureNetworkContract.View,
    presenter: ConfigureNetworkContract.Presenter
) : BaseConfigNetworkPager(context, R.layout.pager_connect_wifi, view, presenter) {
    /**
     * Uses the main looper so the delayed steps and the view calls run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val eventObserver = WifiEventObserver()
    private val dataSource = DataSourceFactory().getDataSource(WifiDataSource::class.java)
    private val tvWifiName = getContentView().findViewById<TextView>(R.id.tvWifiName)
    private val etPassword = getContentView().findViewById<EditText>(R.id.etPassword)
    private val queryConnStateRunnable = QueryConnStateRunnable(presenter)
    private val connectionStateReceiveTimeoutRunnable = ConnectTimeoutRunnable(view)
    /**
     * Setting this shows the SSID and looks up a saved password. Bytes are decoded as ISO-8859-1,
     * which maps every byte to one character, so the same bytes always give the same lookup key.
     */
    var ssidBytes = ByteArray(0)
        set(value) {
            val ssid = String(value, Charsets.ISO_8859_1)
            tvWifiName.text = ssid
            dataSource.load(ssid, object : LoadCallback<Wifi> {
                override fun onDataNotAvailable() {
                }

                // A saved password fills the field with the cursor placed at its end. If nothing
                // is saved, the field is left as is.
                override fun onLoaded(data: Wifi) {
                    etPassword.setText(data.password)
                    etPassword.setSelection(etPassword.text.length)
                }
            })
            field = value
        }
    var cameraId = 0

    init {
        val tvTitle = getContentView().findViewById<TextView>(R.id.tvTitle)
        getContentView().findViewById<View>(R.id.btnOk).setOnClickListener {
            // Trims spaces and control characters. A blank password shows a toast and sends
            // nothing.
            val s = etPassword.text.toString().trim { it <= ' ' }
            if (s.isNotEmpty()) {
                // Saved under the same ISO-8859-1 decoding as the setter's lookup, so reopening
                // this SSID finds the password.
                dataSource.save(Wifi(String(ssidBytes, Charsets.ISO_8859_1), s))
                connect(s)
            } else {
                ToastUtils.showShort(R.string.password_can_not_null)
            }
        }
        tvTitle.setText(R.string.please_enter_the_password_for_wifi)
    }

    /**
     * Does nothing without a presenter device. Otherwise loading stays shown until the observer
     * reports success or the timeout runnable fires.
     */
    private fun connect(password: String) {
        val device = presenter.device
        if (device != null) {
            view.showLoading()
            val provider = Gimbal.getInstance().getRequesterProvider(device)
            //1.设置ssid
            //G6设置ssid时需要在前面多加一个相机编号
            if ("G6" == device.properties.model) {
                //ssid最多保留12个字节
                if (ssidBytes.size >= 13) {
                    // Example: a 15-byte SSID is cut to its first 12 bytes. A 12-byte SSID is kept
                    // whole because the check is >= 13.
                    val tmp = ByteArray(12)
                    System.arraycopy(ssidBytes, 0, tmp, 0, tmp.size)
                    ssidBytes = tmp
                }
                // Puts cameraId in front, so the G6 payload is at most 13 bytes.
                val tmp = ByteArray(ssidBytes.size + 1)
                tmp[0] = cameraId.toByte()
                System.arraycopy(ssidBytes, 0, tmp, 1, ssidBytes.size)
                val generalRequestBuilder = provider.generalRequestBuilder
                generalRequestBuilder.addRequest(
                    SetRequest(59, tmp)
                )
                generalRequestBuilder.buildAndExecSet()
            } else {
                val generalRequestBuilder = provider.generalRequestBuilder
                generalRequestBuilder.addRequest(
                    SetRequest(59, ssidBytes)
                )
                generalRequestBuilder.buildAndExecSet()
            }
            //2.设置密码，会尝试连接
            handler.postDelayed({
                // Runs 200 ms after the SSID request, keeping the password request second.
                val generalRequestBuilder = provider.generalRequestBuilder
                generalRequestBuilder.addRequest(
                    SetRequest(60, password)
                )
                generalRequestBuilder.buildAndExecSet()
                // Cancelling first means a repeated tap leaves only one query and one timeout
                // pending.
                handler.removeCallbacks(queryConnStateRunnable)
                handler.removeCallbacks(connectionStateReceiveTimeoutRunnable)
                // The state query at 12 s comes before the 15 s timeout, so its reply can cancel
                // the timeout.
                handler.postDelayed(queryConnStateRunnable, 12000)
                handler.postDelayed(connectionStateReceiveTimeoutRunnable, 15000)
            }, 200)
        }
    }

    /**
     * Removing all callbacks also drops a password send that is still waiting on its 200 ms delay.
     */
    override fun onDismiss() {
        Gimbal.getInstance().unregisterObserver(eventObserver)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onShow() {
        Gimbal.getInstance().registerObserver(eventObserver)
    }

    private inner class WifiEventObserver : GimbalEventObserver {
        @RunOn(ThreadMode.MAIN)
        @Observe
        override fun onResponse(event: ResponseEvent) {
            // Only successful responses to request 18 are handled. Their data is cast to
            // KeyboardWifiState.
            if (event.result && event.requestId == 18) {
                val info = event.data as KeyboardWifiState
                // State 1 counts as connected when respType is 0, or when the reported SSID bytes
                // equal ssidBytes.
                if (info.state == 1
                    && (event.respType == 0
                            || ssidBytes.contentEquals(info.ssid))
                ) {
                    handler.removeCallbacks(queryConnStateRunnable)
                    handler.removeCallbacks(connectionStateReceiveTimeoutRunnable)
                    view.hideLoading()
                    view.onConnected()
                }
            }
        }
    }
}
