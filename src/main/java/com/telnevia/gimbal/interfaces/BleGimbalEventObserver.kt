package com.telnevia.gimbal.interfaces

import cn.wandersnail.ble.EventObserver
import com.telnevia.lib.gimbal.event.GimbalEventObserver

/**
 * Observes both the BLE connection events and the gimbal's responses, as one observer registered
 * with Gimbal.
 */
interface BleGimbalEventObserver : EventObserver, GimbalEventObserver
