/*
 * Exports the firmware-update records stored for one upload timestamp as a zip of two text logs,
 * and also offers stateless helpers that map a device's model, ROM, RSSI and voltage to flags,
 * levels and drawables. exportLogs loads the UpdateResult first, then the UpdateLog list through
 * nested LoadCallback objects. On the IO scheduler, the logs are split by category and written by
 * exportLog into an "origin" file and a "custom" file; the custom file also gets a statistics
 * section and a section for this session. Both files are zipped into the caller's directory and
 * deleted, and the callback gets the zip, or null, on the main thread. Both data sources are
 * cleared once loading finishes, whether or not a zip is produced.
 */
package com.telnevia.gimbal.battery

import android.app.Activity
import android.util.SparseArray

import cn.wandersnail.commons.helper.ZipHelper
import cn.wandersnail.commons.util.RomUtils

import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.gimbal.R
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.property.Properties

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

object UpdateLogExporter {
    
    /**
     * Turns known info keys into display labels. Any other key comes back unchanged, including the
     * labels already inserted for the gimbal and the Bluetooth address.
     */
    private fun localizeKey(key: String): String {
        return when (key) {
            "phone" -> "手机"
            "app" -> "App"
            "gimbalVer" -> "云台版本"
            "btVer" -> "蓝牙板版本"
            "keyboardVer" -> "按键板版本"
            "usbhubVer" -> "USBHUB版本"
            "iconLibVer" -> "图标集版本"
            "resendCount" -> "重发计数"
            "timeConsuming" -> "耗时"
            "firmwareType" -> "目标固件"
            "upgradeMode" -> "升级方式"
            else -> key
        }
    }
    
    /**
     * Writes one text file into the application's log directory and returns it, or returns null if
     * any exception occurs while writing. The origin flag only picks the file name prefix. A null
     * result writes just the detailed log section. A non-empty results list, given with a result,
     * adds the statistics section first.
     */
    private fun exportLog(uploadTime: Long, origin: Boolean, logs: List<UpdateLog>, result: UpdateResult?, results: List<UpdateResult>?): File? {
        val dir = BaseApplication.getInstance().directoryManager.getLogDir()
        val file = if (origin) {
            File(dir, "origin_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(uploadTime) + ".txt")
        } else {
            File(dir, "custom_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(uploadTime) + ".txt")
        }
        // The name includes the timestamp down to milliseconds, so an existing file here comes
        // from an earlier export of the same upload.
        if (file.exists()) {
            file.delete()
        }
        // Kept outside the try block so the catch block can close a writer that was opened before
        // the failure.
        var openWriter: BufferedWriter? = null
        try {
            val writer = BufferedWriter(FileWriter(file))
            openWriter = writer
            result?.apply {
                if (!results.isNullOrEmpty()) {
                    //计算升级统计中所有固件的显示长度
                    val map1 = SparseArray<IntArray>()
                    // Groups results by firmware type. Slot 0 counts result 0 and slot 1 counts
                    // result 2; any other result code adds nothing. For example, results of 0, 0,
                    // 2 and 1 for one type give a count pair of 2 and 1.
                    results.forEach {
                        var intArray = map1[it.firmwareType]
                        if (intArray == null) {
                            intArray = intArrayOf(0, 0)
                            map1.put(it.firmwareType, intArray)
                        }
                        when (it.result) {
                            0 -> intArray[0]++
                            2 -> intArray[1]++
                            else -> {}
                        }
                    }
                    // Finds the widest firmware label so that padding every label to max + 4 lines
                    // up the colons. With label widths of 6 and 10, both labels are padded to 14.
                    var max = 0
                    for (i in 0 until map1.size()) {
                        // A type that Firmware.parseType does not recognise gets an empty label.
                        val key = Firmware.parseType(map1.keyAt(i))?.descriptionCn ?: ""
                        val len = DeviceUtils.getDisplayWidth(key)
                        if (max < len) {
                            max = len
                        }
                    }
                    writer.write("**********************  统计信息  **********************\n\n")
                    for (i in 0 until map1.size()) {
                        val key = Firmware.parseType(map1.keyAt(i))?.descriptionCn ?: ""
                        val value = map1.valueAt(i)
                        writer.write("${DeviceUtils.padToWidth(key, max + 4)}：    成功 = ${value[0]}\t\t失败 = ${value[1]}")
                        writer.newLine()
                    }
                    writer.write("\n********************************************************\n\n")
                }
                writer.write("**********************  本次升级  **********************\n\n")
                // A linked map keeps the order of infos, so the output order follows the stored
                // info entries.
                val map = linkedMapOf<String, String>()
                infos.forEach { (k, v) ->
                    map[k] = v
                    // The gimbal name and the device address are inserted right after the "phone"
                    // entry. If infos has no "phone" key, neither of them is written.
                    if (k == "phone") {
                        map["云台"] = gimbal
                        map["蓝牙地址"] = deviceAddr
                    }
                }
                //添加升级结果
                map["升级结果"] = when (this.result) {
                    0 -> "升级成功"
                    1 -> "升级取消"
                    else -> "升级失败"
                }
                // Both this width and the widths used for padding come from localized labels, so
                // keys and labels stay consistent. This section pads with + 2, while the
                // statistics section pads with + 4.
                var max = 0
                map.keys.forEach {
                    val key = localizeKey(it)
                    val len = DeviceUtils.getDisplayWidth(key)
                    if (max < len) {
                        max = len
                    }
                }
                for ((k, v) in map) {
                    val key = localizeKey(k)
                    writer.write("${DeviceUtils.padToWidth(key, max + 2)}：    $v")
                    writer.newLine()
                }
                writer.write("\n********************************************************\n\n")
            }
            writer.write("**********************  详细日志  **********************\n\n")
            for (log in logs) {
                // Type 1 marks a sent line and type 2 a received line. Any other type gets no
                // marker before ">".
                val type = when (log.type) {
                    1 -> " 发送"
                    2 -> " 接收"
                    else -> ""
                }
                writer.write("${SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(log.createTime)}${type}> ${log.content}\n")
            }
            writer.close()
            return file
        } catch (e: Exception) {
            try {
                openWriter?.close()
            } catch (ignored: Exception) {
            }
        
        }
        return null
    }
    
    /**
     * Starts the asynchronous chain: the result is loaded, then the logs, and then the files are
     * written. The callback receives the zip file, or null when either load finds no data or
     * either text file fails to write.
     */
    fun exportLogs(uploadTime: Long, dir: String, callback: (File?) -> Unit) {
        val dataSource = DataSourceFactory().getDataSource(UpdateLogDataSource::class.java)
        val resultSource = DataSourceFactory().getDataSource(UpdateResultDataSource::class.java)
        resultSource.load(uploadTime, UpdateResultLoader(dataSource, uploadTime, resultSource, callback, dir))
    }
    
    /**
     * Holds everything the later steps need, so the nested callback reaches the data sources, the
     * timestamp, the output directory and the callback through this one reference.
     */
    private class UpdateResultLoader(
        private val logDataSource: UpdateLogDataSource, private val timestamp: Long,
        private val resultDataSource: UpdateResultDataSource,
        private val callback: (File?) -> Unit, private val dir: String
    ) : LoadCallback<UpdateResult> {
        override fun onLoaded(data: UpdateResult) {
            // Log loading starts only after a result exists. The result is passed along because it
            // drives both the custom file and the zip name.
            logDataSource.load(timestamp, LogsLoadedCallback(this, data))
        }
        
        /**
         * No result for this timestamp ends the export. Both stores are still cleared, and null is
         * reported.
         */
        override fun onDataNotAvailable() {
            resultDataSource.clear()
            logDataSource.clear()
            callback.invoke(null)
        }
        
        /**
         * Does the file work off the calling thread, because it reads the database, writes two
         * files and compresses them.
         */
        private class LogsLoadedCallback(
            private val loader: UpdateResultLoader,
            private val result: UpdateResult
        ) : LoadCallback<List<UpdateLog>> {
            override fun onLoaded(data: List<UpdateLog>) {
                Schedulers.io().scheduleDirect {
                    // This must run before the clears below. Otherwise the statistics query would
                    // find no stored results.
                    val resultList = loader.resultDataSource.loadByDeviceAddr(result.deviceAddr)
                    loader.logDataSource.clear()
                    loader.resultDataSource.clear()
                    val originLogs: MutableList<UpdateLog> = ArrayList()
                    val customLogs: MutableList<UpdateLog> = ArrayList()
                    for (log in data) {
                        // Category 0 goes to the origin file and category 1 to the custom file.
                        // Logs of any other category are left out of both.
                        if (log.category == 0) {
                            originLogs.add(log)
                        } else if (log.category == 1) {
                            customLogs.add(log)
                        }
                    }
                    val originLog = exportLog(loader.timestamp, true, originLogs, null, null)
                    val customLog = exportLog(loader.timestamp, false, customLogs, result, resultList)
                    // The zip is built only when both text files were written. Otherwise whichever
                    // file exists is deleted and null is delivered.
                    if (originLog != null && customLog != null) {
                        val packer = ZipHelper.zip()
                        // Spaces become underscores in both the gimbal name and the firmware
                        // description, so the archive name has no spaces.
                        val gimbal = result.gimbal.replace(" ", "_")
                        val firmwareType = Firmware.parseType(result.firmwareType)?.description?.replace(" ", "_")
                        val fileName = "${gimbal}_${firmwareType}_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(loader.timestamp)}"
                        val zip = File(loader.dir, "$fileName.zip")
                        // Removes an archive left by an earlier export with the same name before
                        // packing.
                        zip.delete()
                        packer.setTarget(loader.dir, fileName)
                        packer.addSourceFile(originLog)
                        packer.addSourceFile(customLog)
                        //8为DEFLATED压缩方式，9为最高压缩级别
                        packer.setMethod(8)
                        packer.setLevel(9)
                        val output = packer.execute()
                        // Once they are packed, the text files are deleted, so the archive is the
                        // only output left.
                        originLog.delete()
                        customLog.delete()
                        // The callback is posted to the main thread, so callers can update the UI
                        // directly.
                        AndroidSchedulers.mainThread().scheduleDirect {
                            loader.callback.invoke(output)
                        }
                    } else {
                        originLog?.delete()
                        customLog?.delete()
                        AndroidSchedulers.mainThread().scheduleDirect {
                            loader.callback.invoke(null)
                        }
                    }
                }
            }
            
            /**
             * An empty log set gives no export. The stores are cleared the same way as when the
             * result is missing.
             */
            override fun onDataNotAvailable() {
                loader.resultDataSource.clear()
                loader.logDataSource.clear()
                loader.callback.invoke(null)
            }
        }
    }
    
    /**
     * 空实现
     */
    fun prepareUpdate(activity: Activity, device: BleDevice) {
    }
    
    /**
     * 机型为G6 Plus且serialNo大于等于1000并为单数时返回true
     */
    fun isG6PlusRestricted(properties: Properties, serialNo: Int): Boolean {
        return if (properties.model == "G6 Plus") {
            // For a G6 Plus, 1001 gives true, while 1000 and 999 give false.
            serialNo >= 1000 && serialNo % 2 != 0
        } else false
    }
    
    /**
     * 部分机型按系统返回固定的硬件版本，多版本设备取realProductType[1]，都不满足时返回-1
     */
    fun getHardwareRevision(device: BleDevice?): Int {
        // ROM-specific overrides are checked before realProductType. A PocketV on neither Vivo OS
        // nor MIUI falls through to the multi-revision check.
        when (device?.properties?.model) {
            "Vimble2S" -> {
                if (RomUtils.isMIUI()) {
                    return 2
                }
            }
            "PocketV" -> {
                if (RomUtils.isVivoOS()) {
                    return 2
                } else if (RomUtils.isMIUI()) {
                    return 3
                }
            }
        }
        return if (isMultiRevision(device)) {
            // isMultiRevision returns false for a null device, so this branch always has a device.
            device!!.properties.realProductType[1]
        } else {
            -1
        }
    }
    
    /**
     * realProductType非空且第二位大于1时为多版本设备
     */
    fun isMultiRevision(device: BleDevice?) = device?.properties?.run {
        // For example, [3, 2] counts as multi-revision, while [3, 1] or a single-element array
        // does not.
        realProductType.size > 1 && realProductType[1] > 1
    } ?: false
    
    /**
     * 是否支持切换MCU（目标4）发送并升级
     */
    fun supportsMcuSwitchUpdate(device: BleDevice) =
        Gimbal.instance.getCache(device).updateModes?.run { isSendingAndUpdatingSwitchMcuWithTargetSupported(4) && isUpdateSupported(4) } ?: false
    
    
    /**
     * 部分机型在特定系统上需要特殊处理
     */
    fun isMiuiWorkaroundDevice(device: BleDevice?): Boolean = when (device?.properties?.model) {
        "Vimble2S" -> {
            // Vimble2S qualifies only when its keyboard update mode is 0 and the ROM is MIUI.
            // getHardwareRevision, in contrast, overrides it on MIUI whatever the keyboard mode.
            device!!.properties.firmwareProperty.getUpdateMode(Firmware.Type.KEYBOARD) == 0 && RomUtils.isMIUI()
        }
        "PocketV" -> {
            // PocketV qualifies on the same two ROMs for which getHardwareRevision returns a fixed
            // revision.
            RomUtils.isVivoOS() || RomUtils.isMIUI()
        }
        else -> false
    }
    
    /**
     * Maps RSSI to levels 0 to 4, with a bucket every 10 units. For example, -75 gives 2, exactly
     * -60 gives 4, and -95 gives 0.
     */
    fun rssiToLevel(rssi: Int): Int {
        var level = 4
        if (rssi < -90) {
            level = 0
        } else if (rssi < -80) {
            level = 1
        } else if (rssi < -70) {
            level = 2
        } else if (rssi < -60) {
            level = 3
        }
        return level
    }
    
    /**
     * Returns a drawable resource id for the model name, not a type code. Unknown models give 0.
     * Some models share one image, such as WESEE and SMVMBL using vimble2, and VLOGmini using
     * pocket_m.
     */
    fun getProductType(model: String): Int {
        return when (model) {
            "a2000" -> {
                R.drawable.a2000
            }
            "MG" -> {
                R.drawable.mg_lite
            }
            "AK2000" -> {
                R.drawable.ak2000
            }
            "AK2000S" -> {
                R.drawable.ak2000s
            }
            "AK4000" -> {
                R.drawable.ak4000
            }
            "AK4500" -> {
                R.drawable.ak4500
            }
            "ELLA" -> {
                R.drawable.ella
            }
            "G5" -> {
                R.drawable.g5
            }
            "G5GS" -> {
                R.drawable.g5gs
            }
            "G6" -> {
                R.drawable.g6
            }
            "G6 Plus" -> {
                R.drawable.g6p
            }
            "G6Max" -> {
                R.drawable.g6max
            }
            "G360" -> {
                R.drawable.g360
            }
            "MVG220FF",
            "MVG220" -> {
                R.drawable.mvg220
            }
            "MVG460FFR",
            "MVG460" -> {
                R.drawable.mvg460
            }
            "REMOTE" -> {
                R.drawable.remote
            }
            "Smart Stabilizer" -> {
                R.drawable.smart_stabilizer
            }
            "SPG" -> {
                R.drawable.spg
            }
            "SPG Plus" -> {
                R.drawable.spg_plus
            }
            "SPG2" -> {
                R.drawable.spg2
            }
            "SPG Live" -> {
                R.drawable.spg_live
            }
            "SPG C" -> {
                R.drawable.spg_c
            }
            "PocketV2" -> {
                R.drawable.pocket_v2
            }
            "PocketV" -> {
                R.drawable.pocket_v
            }
            "VLOGmini" -> {
                R.drawable.pocket_m
            }
            "WG2" -> {
                R.drawable.wg2
            }
            "WG2X" -> {
                R.drawable.wg2x
            }
            "Vimble2" -> {
                R.drawable.vimble2
            }
            "WESEE" -> {
                R.drawable.vimble2
            }
            "SMVMBL" -> {
                R.drawable.vimble2
            }
            "Vimble2A" -> {
                R.drawable.vimble2a
            }
            "Vimble2S",
            "Vimble2S-DFH" -> {
                R.drawable.vimble2s
            }
            "Vimble3" -> {
                R.drawable.vimble3
            }
            "Vimble C" -> {
                R.drawable.vimble_c
            }
            else -> {
                0
            }
        }
    }
    
    /**
     * 根据电池数量和电压计算电量等级，不支持电量属性或电池数量未知时返回-1
     */
    fun getBatteryLevel(device: BleDevice, voltage: Int): Int {
        // A battery count other than 1, 2 or 4 keeps -1, as does an unsupported electricity
        // property.
        var level = -1
        if (device.isPropertySupported(device.properties.electricityProperty)) {
            val batteryNum = device.properties.electricityProperty.batteryNum
            when (batteryNum) {
                1 -> {
                    // Single battery, inclusive thresholds: 38 gives 3, 35 gives 1, and 34 gives
                    // 0.
                    level = when {
                        voltage >= 41 -> 5
                        voltage >= 39 -> 4
                        voltage >= 37 -> 3
                        voltage >= 36 -> 2
                        voltage >= 35 -> 1
                        else -> 0
                    }
                }
                4 -> {
                    // Four batteries use strict comparisons, unlike the other two counts. 161
                    // gives 4, not 5, and 140 gives 0.
                    level = when {
                        voltage > 161 -> 5
                        voltage > 156 -> 4
                        voltage > 151 -> 3
                        voltage > 146 -> 2
                        voltage > 140 -> 1
                        else -> 0
                    }
                }
                2 -> {
                    // Two batteries, inclusive thresholds: 79 gives 4, and 72 gives 1.
                    level = when {
                        voltage >= 82 -> 5
                        voltage >= 79 -> 4
                        voltage >= 77 -> 3
                        voltage >= 73 -> 2
                        voltage >= 70 -> 1
                        else -> 0
                    }
                }
            }
        }
        return level
    }
    
    /**
     * True when either the ROM workaround applies or the device reports more than one hardware
     * revision.
     */
    fun requiresSpecialHandling(device: BleDevice?) = isMiuiWorkaroundDevice(device) || isMultiRevision(device)
}
