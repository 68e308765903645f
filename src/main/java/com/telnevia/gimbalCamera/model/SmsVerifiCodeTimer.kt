/*
 * Enforces a 60-second cooldown between SMS code sends for a phone number by persisting the last
 * send time and running a repeating timer that reports the seconds remaining. checkCooldown must
 * run first: it loads the stored record for the phone, or tags the in-memory record with the
 * phone, and onCodeSent then stamps, saves and starts ticking. The timer reads the shared record
 * field, so every tick measures from the latest loaded or saved timestamp.
 */
package com.telnevia.gimbalCamera.model

import cn.wandersnail.commons.base.entity.AbstractTimer
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.SmsCodeRecord
import com.telnevia.data.local.source.SmsCodeRecordDataSource

class SmsVerifiCodeTimer {
    private val dataSource = DataSourceFactory().getDataSource(SmsCodeRecordDataSource::class.java)
    private var record = SmsCodeRecord("", 0)

    private var timer: AbstractTimer? = object : AbstractTimer(true) {
        override fun onTick() {
            // Example: 15000 ms after the send, seconds is 15 and onTick receives 45; once 60 or
            // more have passed the timer stops and onFinish fires.
            val seconds = (System.currentTimeMillis() - record.timestamp) / 1000
            if (seconds >= 60) {
                timer?.stop()
                callback?.onFinish()
            } else {
                callback?.onTick(60 - seconds.toInt())
            }
        }
    }
    var callback : Callback? = null

    interface Callback {
        fun onTick(secondsUntilFinished: Int)
        fun onFinish()
    }

    fun reset() {
        dataSource.clear()
        timer?.stop()
    }

    fun checkCooldown(phone: String, callback: (canSend: Boolean)->Unit) {
        dataSource.load(phone, object : LoadCallback<SmsCodeRecord> {
            override fun onLoaded(data: SmsCodeRecord) {
                record = data
                val delta = (System.currentTimeMillis() - data.timestamp) / 1000
                val canSend: Boolean
                if (delta <= 60) {
                    // 距上次发送不足60秒，继续倒计时
                    startCountdown()
                    canSend = false
                } else {
                    canSend = true
                }
                callback.invoke(canSend)
            }

            override fun onDataNotAvailable() {
                record.let {
                    it.phone = phone
                }
                callback.invoke(true)
            }
        })
    }

    fun onCodeSent() {
        record.timestamp = System.currentTimeMillis()
        dataSource.save(record)
        startCountdown()
    }

    private fun startCountdown() {
        timer?.start(0, 1000)
    }
}
