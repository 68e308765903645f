/*
 * Immutable device name, version number and model, with data-class equality.
 */
package com.telnevia.lib.gimbal.data

data class DeviceInfo(val name: String, val version: Int, val model: String)
