/*
 * Decides which camera brands and camera models the connected gimbal can be set up for. It
 * compares the device's gimbal, keyboard and Bluetooth firmware versions with each camera's
 * minimum versions. getSupportedCameras does the filtering and also records each brand's firmware
 * type in deviceMap. needDownloadFirmware reads that map, so getSupportedCameras, for example
 * through getCameraBrandList, must run before getSupportCameraList for the check to see the brand.
 * When the keyboard's current layout differs from the one a brand needs, a download dialog is
 * shown instead of the list.
 */
package com.telnevia.gimbal.presenter

import android.util.SparseIntArray
import cn.wandersnail.commons.util.VersionUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.CameraInfo
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.request.GetRequest

class ConfigureNetworkPresenter(view: ConfigureNetworkContract.View) :
        BasePresenter<ConfigureNetworkContract.View, IModel>(view, null),
        ConfigureNetworkContract.Presenter {
    /**
     * Maps brand id to firmware type; it is filled only by getSupportedCameras and never cleared.
     */
    private val deviceMap = SparseIntArray()

    /**
     * Returns an empty list when no cameraInfo has the brand id. Only the first entry with a
     * matching id is used, and entries after it are not recorded in deviceMap on this call.
     */
    private fun getSupportedCameras(device: BleDevice, brandId: Int): List<CameraInfo> {
        val cameras = ArrayList<CameraInfo>()
        val cameraInfos = device.properties.cameraConnectionProperty.cameraInfos
        for (cameraInfo in cameraInfos) {
            //保存设备brand id与固件类型的对应结构，后面workaround需要
            deviceMap.put(cameraInfo.id, cameraInfo.firmwareType)
            if (cameraInfo.id == brandId) {
                val cache = Gimbal.instance.getCache(device)
                val gimbalVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)?.versionName() ?: ""
                // The keyboard version is read per brand: 3 uses SONY, 4 uses PANASONIC, 5 uses
                // CANON, and any other id uses KEYBOARD firmware.
                val keyboardVersion = cache.getFirmwareVersion(
                    when(cameraInfo.id) {
                        3 -> Firmware.Type.SONY
                        4 -> Firmware.Type.PANASONIC
                        5 -> Firmware.Type.CANON
                        else -> {
                            Firmware.Type.KEYBOARD
                        }
                    }
                )?.versionName() ?: ""

                val bluetoothVersion = cache.getFirmwareVersion(Firmware.Type.BLUETOOTH)?.versionName() ?: ""
                //这里对于多固件设备，获取当前的布局方式，然后对比 workaround，如果与当前的布局方式对应，就使用这个固件
                //版本来作为依据，否则需要设备下载与之相应布局方式的固件版本
                //返回的值是小于0就返回-1
                val keyboardFirmwareType = getKeyboardFirmwareType()
                for (camera in cameraInfo.cameras) {
                    val firmware = Firmware.parseType(cameraInfo.firmwareType)
                    // This is the remote version held for this brand's firmware type. It is empty
                    // when the type cannot be parsed or no versions are held.
                    val remote = firmware?.let { type -> GimbalModule.instance.holder.getVersions(type)?.remote } ?: ""
                    // An empty minimum falls back to the device's own version, so that comparison
                    // gives 0 and passes.
                    val minGimbalVer = if (camera.minGimbalVersion.isEmpty()) gimbalVersion else camera.minGimbalVersion
                    val minKeyboardVer = if (camera.minKeyboardVersion.isEmpty()) keyboardVersion else camera.minKeyboardVersion
                    val minBtVer = if (camera.minBluetoothVersion.isEmpty()) bluetoothVersion else camera.minBluetoothVersion
                    //对于布局方式：云台需要更新选择的布局对应的固件才能使用该功能，否则需要先下载固件
                    val fwReady = remote.isNotEmpty() && VersionUtils.compare(remote, minKeyboardVer, true) >= 0
                    // Example: installed keyboard "1.0.0", minimum "1.2.0", remote "1.3.0", and
                    // the brand's firmware type differs from the current layout. Then fwReady is
                    // true, so keyboardReady is true. If the brand's type matches the current
                    // layout, only the installed version counts and this check fails.
                    val keyboardReady = (cameraInfo.firmwareType != keyboardFirmwareType && fwReady) || VersionUtils.compare(keyboardVersion, minKeyboardVer, true) >= 0
                    val result = VersionUtils.compare(gimbalVersion, minGimbalVer, true) >= 0
                            && keyboardReady
                            && VersionUtils.compare(bluetoothVersion, minBtVer, true) >= 0
                    if (result) {
                        cameras.add(camera)
                    }
                }
                // Sorted by name only when there are at least two matches.
                if (cameras.size > 1) {
                    cameras.sortWith(CameraNameComparator())
                }
                break
            }
        }
        return cameras
    }

    private fun needDownloadFirmware(device: BleDevice, brandId: Int): Boolean {
        // SparseIntArray.get returns 0 for a brand never recorded, so such a brand is treated as
        // firmware type 0 here.
        val firmwareType = deviceMap.get(brandId)
        // A download is asked for only on multi-firmware keyboards whose current layout differs
        // from the brand's. An unparseable type falls through to false, and the list is shown.
        if (device.properties.firmwareProperty.isKeyboardMultiFirmware && firmwareType != -1
                && getKeyboardFirmwareType() != firmwareType) {
            val type = Firmware.parseType(firmwareType)
            if (type != null) {
                view?.showNeedDownloadFirmwareDialog(type)
                return true
            }
        }
        return false
    }

    /**
     * Reads the current keyboard layout from the cache. When it is not cached, a GetRequest(58) is
     * sent and -1 is returned at once, without waiting for the reply.
     */
    private fun getKeyboardFirmwareType(): Int {
        getDevice()?.run {
            val rs = Gimbal.instance.getRequesterProvider(this)
            val cache = Gimbal.instance.getCache(this)
            //加载当前的布局方式，需要根据布局方式来决定是否使用相机键盘固件或者下载固件
            val keyboardFirmwareType = cache.keyboardFirmwareType
            if (keyboardFirmwareType != null) {
                return keyboardFirmwareType.value
            } else {
                val request = rs.generalRequestBuilder
                request.addRequest(GetRequest(58))
                request.buildAndExecGet()
            }
        }
        return -1
    }

    /**
     * Brands are probed in the fixed order 1, 3, 4, 5, 6, 7, 2, and that is the order returned.
     * Each probe also writes into deviceMap. The list is empty when no device is connected.
     */
    override fun getCameraBrandList(): List<Int> {
        val list = ArrayList<Int>()
        getDevice()?.let { device ->
            if (getSupportedCameras(device, 1).isNotEmpty()) {
                list.add(1)
            }
            if (getSupportedCameras(device, 3).isNotEmpty()) {
                list.add(3)
            }
            if (getSupportedCameras(device, 4).isNotEmpty()) {
                list.add(4)
            }
            if (getSupportedCameras(device, 5).isNotEmpty()) {
                list.add(5)
            }
            if (getSupportedCameras(device, 6).isNotEmpty()) {
                list.add(6)
            }
            if (getSupportedCameras(device, 7).isNotEmpty()) {
                list.add(7)
            }
            if (getSupportedCameras(device, 2).isNotEmpty()) {
                list.add(2)
            }
        }
        return list
    }

    /**
     * Does nothing when no device is connected. When firmware must be downloaded, the dialog
     * replaces the list.
     */
    override fun getSupportCameraList(brand: Int) {
        val device = getDevice() ?: return
        if (needDownloadFirmware(device, brand)) {
            return
        }
        view?.showSupportedCameraList(getSupportedCameras(device, brand))
    }
}
