/*
 * Shared base for updaters that send the device a firmware URL. A single retry counter, capped at
 * MAX_RETRY_COUNT, is shared by reply retries and Wi-Fi connection timeouts. Both logAndInvoke and
 * wifiTimeoutRunnable go through checkRetryLimit, so each use consumes the same budget.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context

import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice

abstract class BaseSendUrlUpdater(context: Context, device: GimbalDevice, firmware: Firmware)
	: BaseUpdater(context, device, firmware), SendUrlUpdater {
	companion object {
		const val MAX_RETRY_COUNT = 5
	}

	private var retryCount = 0

	protected var isWaitingForWifi = false

	protected val url = firmware.getUrl()?.replace(":80/", "/") ?: ""

	protected fun setRetryCount(v: Int) {
		retryCount = v
	}

	protected fun reconnect(connection: GimbalConnection?) {
		state = 20

		if (device.gimbalConnectionState != 4 && connection != null) {
			connection.connect()
		} else {
			gimbal.communicator?.let { communicator ->
				communicator.createAndConnect(device, true)
			}
		}
	}

	/**
	 * Logs the message on every call but runs func only while the retry limit has not been
	 * reached.
	 */
	protected fun logAndInvoke(log: String, func: () -> Unit) {
		loge(log)
		if (checkRetryLimit()) {
			func()
		}
	}

	// Counts one more attempt and fails the update once the limit is reached
	protected fun checkRetryLimit(): Boolean {
		// With MAX_RETRY_COUNT at 5, calls one to four return true. The fifth raises the count to
		// 5, fails the update and returns false, and every later call calls onFail again.
		retryCount += 1

		if (retryCount >= MAX_RETRY_COUNT) {
			onFail("应答超时达到次数限制")
		}

		return retryCount < MAX_RETRY_COUNT
	}

	protected val timeoutRunnable = Runnable {
		// Fails the update outright without consulting the retry counter.
		onFail("进度或错误码应答超时")
	}

	protected val wifiTimeoutRunnable = Runnable {
		loge("wifi连接超时")

		isWaitingForWifi = false

		// Each Wi-Fi timeout uses up one retry. The callback is notified on the main thread only
		// if it implements SendUrlUpdater.Callback; otherwise the timeout is just counted.
		if (checkRetryLimit()) {
			if (callback is SendUrlUpdater.Callback) {
				postToMain {
					(callback as SendUrlUpdater.Callback).onWifiConnectTimeout()
				}
			}
		} else {
			loge("无法连接wifi")
		}
	}

	protected fun getRetryCount() = retryCount
}
