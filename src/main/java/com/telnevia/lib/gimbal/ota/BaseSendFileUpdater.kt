/*
 * Shared base for updaters that push a firmware file to the device in blocks. It holds the block
 * size and the retransmission and sent counters that subclasses update. reset clears the
 * retransmission counter after the base reset but leaves sentCount unchanged.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context

import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice

abstract class BaseSendFileUpdater(context: Context, device: GimbalDevice, firmware: Firmware)
	: BaseUpdater(context, device, firmware), SendFileUpdater {
	companion object {
		const val MAX_RETRY_COUNT = 15
		const val DEFAULT_BLOCK_SIZE = 1024
	}

	protected var retransmitCount = 0
	protected var sentCount = 0

	// A non-positive value means the default block size is used
	private var blockSize = -1

	/**
	 * Reuses the given connection unless the device's connection state is 4 or no connection is
	 * given; in those cases the communicator creates and connects a new one.
	 */
	protected fun reconnect(connection: GimbalConnection?) {
		if (device.gimbalConnectionState != 4 && connection != null) {
			connection.connect()
		} else {
			gimbal.communicator?.let { communicator ->
				communicator.createAndConnect(device, true)
			}
		}
	}

	/**
	 * A size of 0 or below, including the initial -1, yields getDefaultBlockSize().
	 */
	override fun getBlockSize() = if (blockSize <= 0) getDefaultBlockSize() else blockSize

	override fun getRetransmissionCount() = retransmitCount

	override fun setBlockSize(size: Int) {
		blockSize = size
	}

	override fun reset() {
		super.reset()
		retransmitCount = 0
	}
}
