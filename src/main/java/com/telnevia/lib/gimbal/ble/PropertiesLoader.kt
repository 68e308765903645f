/*
 * Parses a gimbal properties XML stream into a PropertiesHolder that maps each gimbal model to a
 * BleProperties. parse reads the document header version first, then registers the BLE UUID
 * profiles in GattUuids.profiles. It then walks every gimbal element, handing the same
 * BleProperties to a chain of Element extension loaders. Each loader looks for its own child
 * element, and its presence is what marks most features supported. The small Node readers supply
 * defaults for absent attributes. The merge helpers let group-level firmwareRequirement entries
 * flow down to items that don't override them.
 */
package com.telnevia.lib.gimbal.ble

import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import androidx.core.util.putAll
import cn.wandersnail.commons.util.IOUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.CameraBrand
import com.telnevia.lib.gimbal.entity.CameraInfo
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.property.FirmwareProperty
import com.telnevia.lib.gimbal.property.PropertiesHolder
import com.telnevia.lib.gimbal.property.Property
import com.telnevia.lib.gimbal.property.PropertyGroup
import org.dom4j.Document
import org.dom4j.Element
import org.dom4j.Node
import org.dom4j.io.SAXReader
import java.io.InputStream
import java.util.UUID

class PropertiesLoader {
    companion object {
        /**
         * Highest loaderVer a file may declare; readVersion rejects a file whose loaderVer is
         * larger, e.g. 18 against 17.
         */
        private const val loaderVersion = 17
        /**
         * Only files whose configType equals this value are accepted by readVersion.
         */
        private const val TYPE = 0
    }

    /**
     * Absent or empty attributes return the default instead of calling numberValueOf, so callers
     * get -1 unless they pass their own default.
     */
    private fun Node.readNumber(attrName: String, default: Number = -1): Number {
        val str = valueOf("@$attrName")
        return if (str.isNotEmpty()) {
            numberValueOf("@$attrName")
        } else {
            default
        }
    }

    private fun Node.readBoolean(attrName: String, default: Boolean = false): Boolean {
        // valueOf yields an empty string for a missing attribute, which is what the default branch
        // relies on.
        val value = valueOf("@$attrName")
        // Only the exact text "true" gives true; any other non-empty text, such as "TRUE" or "1",
        // gives false.
        return if (value.isEmpty()) {
            default
        } else {
            "true" == value
        }
    }

    private fun Node.readInt(attrName: String, default: Int = -1): Int {
        return readNumber(attrName, default).toInt()
    }

    private fun Node.readLong(attrName: String, default: Long = -1): Long {
        return readNumber(attrName, default).toLong()
    }

    /**
     * Collects only direct firmwareRequirement children as type to version pairs. A requirement
     * without a type lands under key -1, and a repeated type keeps the last version seen because
     * SparseArray.put replaces.
     */
    private fun Element.readMinVersions(): SparseArray<String> {
        val versions = SparseArray<String>()
        elementIterator().forEach {
            if (it.name == "firmwareRequirement") {
                val type = it.readInt("type")
                versions.put(type, it.valueOf("@version"))
            }
        }
        return versions
    }

    /**
     * Each of the three header nodes must exist, be non-empty and parse as an integer, otherwise
     * the file is rejected before anything else is read.
     */
    private fun Document.readVersion(): Int {
        val versionNode = selectSingleNode("//props//ver")
        val configTypeNode = selectSingleNode("//props//configType")
        val loaderVerNode = selectSingleNode("//props//loaderVer")
        if (versionNode == null || configTypeNode == null || loaderVerNode == null ||
            TextUtils.isEmpty(configTypeNode.text) || TextUtils.isEmpty(versionNode.text) || TextUtils.isEmpty(
                loaderVerNode.text
            )
        ) {
            throw Exception("properties file format error")
        }
        val version = versionNode.text.toIntOrNull() ?: throw Exception("properties file format error")
        val configType = configTypeNode.text.toIntOrNull() ?: throw Exception("properties file format error")
        val loaderVer = loaderVerNode.text.toIntOrNull() ?: throw Exception("properties file format error")
        if (configType != TYPE) {
            throw Exception("properties type does not match")
        }
        // The file may declare a loaderVer equal to or lower than loaderVersion; a newer one means
        // this parser is too old for it.
        if (loaderVersion < loaderVer) {
            throw Exception("PropertiesLoader version is too low")
        }
        return version
    }

    /**
     * Missing uuidInfos makes the cast throw, and a missing child element or malformed UUID text
     * throws too. parse catches all of these. Entries already put into the shared
     * GattUuids.profiles stay there, and a repeated type replaces the earlier entry.
     */
    private fun Document.loadUuidInfos() {
        val uuidInfos = selectSingleNode("//props//uuidInfos") as Element
        uuidInfos.elementIterator().forEach {
            val uuidInfo = UuidInfo()
            uuidInfo.uuidType = it.readInt("type")
            uuidInfo.name = it.valueOf("@desc")
            uuidInfo.notifyServiceUuid = UUID.fromString(it.element("notifyService").text)
            uuidInfo.serviceUuid = UUID.fromString(it.element("writeService").text)
            uuidInfo.notifyUuid = UUID.fromString(it.element("notifyCharc").text)
            uuidInfo.writeUuid = UUID.fromString(it.element("writeCharc").text)
            GattUuids.profiles.put(uuidInfo.uuidType, uuidInfo)
        }
    }

    /**
     * officialModel falls back to model when its attribute is absent. The numeric fields default
     * to -1 when missing.
     */
    private fun Element.loadBasicInfo(prop: BleProperties) {
        prop.model = valueOf("@model")
        prop.bleNameRegex = valueOf("@bleNameRegex")
        prop.otaNameRegex = valueOf("@otaNameRegex")
        prop.officialModel = valueOf("@officialModel").let { if (it.isEmpty()) prop.model else it }
        prop.category = readInt("category")
        prop.uuidType = readInt("uuidType")
        prop.protocolType = readInt("protocolType")
        prop.series = readInt("series")
    }

    /**
     * Every child of firmwares becomes a cell, whatever its element name. Without a firmwares
     * element, cells and isKeyboardMultiFirmware are left untouched.
     */
    private fun Element.loadFirmwares(prop: BleProperties) {
        element("firmwares")?.apply {
            prop.firmwareProperty.isKeyboardMultiFirmware = readBoolean("keyboardMulti")
            val cells = prop.firmwareProperty.cells
            elementIterator().forEach {
                val cell = FirmwareProperty.Cell()
                val type = it.readInt("type")
                val readSupported = it.readBoolean("readSupported")
                val updateSupported = it.readBoolean("updateSupported")
                val updateMode = it.readInt("updateMode")
                // type 7 shares one cell among the keyboard and camera firmware types
                if (type == 7) {
                    // One cell object is registered under four keys, so the flags set below are
                    // shared by all of them.
                    cells.put(Firmware.Type.KEYBOARD.value, cell)
                    cells.put(Firmware.Type.SONY.value, cell)
                    cells.put(Firmware.Type.PANASONIC.value, cell)
                    cells.put(Firmware.Type.CANON.value, cell)
                } else {
                    cells.put(type, cell)
                }
                // The flags are set after the put calls; this still works because the map holds
                // the same cell reference.
                cell.readSupported = readSupported
                cell.updateSupported = updateSupported
                cell.upgradeMode = updateMode
            }
        }
    }

    /**
     * A property is supported only if its named child element exists. An absent element leaves it
     * untouched.
     */
    private fun  Element.loadProperty(property: Property, name: String) {
        element(name)?.apply {
            property.supported = true
            property.isWriteLimit = readBoolean("writeLimit")
            property.loadMinVersions(this)
        }
    }

    private fun  Property.loadMinVersions(element: Element) {
        minVersions.putAll(element.readMinVersions())
    }

    /**
     * Each item gets the group's requirements for any firmware type it doesn't declare itself. For
     * example, a group {1:"1.0", 2:"2.0"} and an item {2:"2.5"} give the item {1:"1.0", 2:"2.5"}.
     */
    private fun Element.loadPropertyGroup(property: PropertyGroup, name: String) {
        element(name)?.apply {
            val groupMinVersions = readMinVersions()
            elementIterator().forEach {
                if (it.name == "item") {
                    val itemMinVersions = it.readMinVersions()
                    for (i in 0 until groupMinVersions.size()) {
                        val key = groupMinVersions.keyAt(i)
                        val groupVersion = groupMinVersions.valueAt(i)
                        if (itemMinVersions[key] == null) {
                            itemMinVersions.put(key, groupVersion)
                        }
                    }
                    val subProperty = Property()
                    subProperty.supported = true
                    subProperty.isWriteLimit = it.readBoolean("writeLimit")
                    subProperty.minVersions.putAll(itemMinVersions)
                    // Items are keyed by their value attribute; a repeated value replaces the
                    // earlier sub-property, and a missing value is stored under -1.
                    property.supportedValues.put(it.readInt("value"), subProperty)
                }
            }
        }
    }

    /**
     * An empty or absent range attribute selects the six-value default.
     */
    private fun Element.loadStrength(prop: BleProperties) {
        element("strength")?.apply {
            val strengthProperty = prop.motorStrengthProperty
            strengthProperty.supported = true
            val range = valueOf("@range")
            if (range.isEmpty()) {
                strengthProperty.strengthRange = intArrayOf(-20000, 20000, -20000, 20000, -20000, 20000)
            } else {
                // Spaces are stripped before splitting, so "1, 2" and "1,2" parse the same.
                val array = range.replace(" ", "").split(",")
                try {
                    array.forEachIndexed { index, s ->
                        strengthProperty.strengthRange[index] = s.toInt()
                    }
                } catch (e: Exception) {
                    // Any failure, a non-integer entry or an index past the array, replaces the
                    // whole range with the default. This discards values already written by
                    // earlier iterations.
                    strengthProperty.strengthRange = intArrayOf(-20000, 20000, -20000, 20000, -20000, 20000)
                }
            }
            strengthProperty.loadMinVersions(this)
        }
    }

    private fun Element.loadJoystickControl(prop: BleProperties) {
        element("joystickControl")?.apply {
            val joystickControlProperty = prop.joystickControlProperty
            joystickControlProperty.supported = true
            joystickControlProperty.isPitchSameAsVb2 = readBoolean("pitchSameAsVb2")
            // Both durations default to -1 when their attributes are absent.
            joystickControlProperty.keepZeroSendingDuration = readLong("keepZeroSendingDuration")
            joystickControlProperty.transmitFrequency = readLong("transmitFrequency")
        }
    }

    private fun Element.loadJoystickRollControl(prop: BleProperties) {
        element("joystickRollControl")?.apply {
            val joystickRollControlProperty = prop.joystickRollControlProperty
            joystickRollControlProperty.supported = true
            joystickRollControlProperty.keepSendingTimes = readInt("keepSendingTimes")
            joystickRollControlProperty.loadMinVersions(this)
        }
    }

    private fun Element.loadAutoStrength(prop: BleProperties) {
        element("autoStrength")?.apply {
            val autoStrengthProperty = prop.autoMotorStrengthProperty
            autoStrengthProperty.supported = true
            // value and useCmd3E default to -1 and false when absent.
            autoStrengthProperty.autoMotorValue = readInt("value")
            autoStrengthProperty.useCmd3E = readBoolean("useCmd3E")
            autoStrengthProperty.loadMinVersions(this)
        }
    }

    private fun Element.loadCustomStrength(prop: BleProperties) {
        element("customStrength")?.apply {
            val customStrengthProperty = prop.customMotorStrengthProperty
            customStrengthProperty.supported = true
            customStrengthProperty.maxGear = readInt("maxGear")
            customStrengthProperty.customCount = readInt("customCount")
            customStrengthProperty.loadMinVersions(this)
        }
    }

    /**
     * Handles two kinds of child: fun entries, which inherit modeKey-level requirements the same
     * way loadPropertyGroup does, and combos lists.
     */
    private fun Element.loadModeKey(prop: BleProperties) {
        element("modeKey")?.apply {
            val versions = readMinVersions()
            elementIterator().forEach {
                when (it.name) {
                    "fun" -> {
                        val subVersions = it.readMinVersions()
                        for (i in 0 until versions.size()) {
                            val key = versions.keyAt(i)
                            val v = versions.valueAt(i)
                            if (subVersions[key] == null) {
                                subVersions.put(key, v)
                            }
                        }
                        val subProperty = Property()
                        subProperty.supported = true
                        subProperty.minVersions.putAll(subVersions)
                        prop.modeKeyConfigProperty.supportedValues.put(it.readInt("value"), subProperty)
                    }
                    "combos" -> {
                        // An absent nums attribute gives an empty string, which splits to one
                        // blank entry. toIntOrNull then drops it, as it drops any non-numeric
                        // entry.
                        it.valueOf("@nums")?.replace(" ", "")?.split(",")?.forEach { combo ->
                            combo.toIntOrNull()?.let { c ->
                                prop.modeKeyConfigProperty.supportedCombos.add(c)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun Element.loadCameraConnection(prop: BleProperties) {
        element("cameraConnection")?.apply {
            val property = prop.cameraConnectionProperty
            elementIterator().forEach {
                if (it.name == "brand") {
                    // A brand is created for every brand element, even one with no camera
                    // children.
                    val brand = CameraBrand(it.readInt("id"))
                    val typeStr = it.valueOf("@firmwareType")
                    // firmwareType is only assigned when the attribute is present, so the brand
                    // keeps its own default otherwise.
                    if (typeStr.isNotEmpty()) {
                        brand.firmwareType = it.readInt("firmwareType")
                    }
                    it.elementIterator().forEach { cameraIt ->
                        if (cameraIt.name == "camera") {
                            val cameraInfo = CameraInfo(cameraIt.readInt("id"), cameraIt.valueOf("@name"))
                            // Version attributes are copied as raw strings, and are empty when
                            // absent.
                            cameraInfo.minGimbalVersion = cameraIt.valueOf("@minGimbal")
                            cameraInfo.minBluetoothVersion = cameraIt.valueOf("@minBluetooth")
                            cameraInfo.minKeyboardVersion = cameraIt.valueOf("@minKeyboard")
                            brand.cameras.add(cameraInfo)
                        }
                    }
                    property.cameraInfos.add(brand)
                }
            }
        }
    }

    private fun Element.loadAutoRotation(prop: BleProperties) {
        element("autoRotation")?.apply {
            val autoRotationProperty = prop.autoRotationProperty
            autoRotationProperty.supported = true
            autoRotationProperty.loadMinVersions(this)
            // Reads protocolType set by loadBasicInfo, so that loader must run first.
            autoRotationProperty.legacy = prop.protocolType == 1 || prop.protocolType == 0
            // The two sub-features are each supported only if their own child element exists under
            // autoRotation.
            element("timingTakePhoto")?.let {
                autoRotationProperty.timingTakePhoto.supported = true
                autoRotationProperty.timingTakePhoto.loadMinVersions(it)
            }
            element("takePhotoWaitDuration")?.let {
                autoRotationProperty.takePhotoWaitDuration.supported = true
                autoRotationProperty.takePhotoWaitDuration.loadMinVersions(it)
            }
        }
    }

    private fun Element.loadShootingScene(prop: BleProperties) {
        // normal and custom are independent; either may be supported without the other.
        element("shootingScene")?.apply {
            val shootingSceneProperty = prop.shootingSceneProperty
            element("normal")?.let {
                shootingSceneProperty.normal.supported = true
                shootingSceneProperty.normal.loadMinVersions(it)
            }
            element("custom")?.let {
                shootingSceneProperty.custom.supported = true
                shootingSceneProperty.custom.loadMinVersions(it)
            }
        }
    }

    private fun Element.loadElectricity(prop: BleProperties) {
        element("electricity")?.let {
            prop.electricityProperty.supported = true
            prop.electricityProperty.loadMinVersions(it)
            // Battery count defaults to 2 rather than -1 when batNum is absent.
            prop.electricityProperty.batteryNum = it.readInt("batNum", 2)
        }
    }

    /**
     * Returns null on any parsing failure after logging it. The input stream is closed in every
     * case, so callers must not reuse it.
     */
    fun parse(input: InputStream): PropertiesHolder? {
        try {
            val document = SAXReader().apply {
                encoding = "utf-8"
            }.read(input)
            val holder = PropertiesHolder()
            // Runs before UUID registration so that a file of the wrong type or loader version is
            // rejected before it changes GattUuids.profiles.
            holder.version = document.readVersion()
            document.loadUuidInfos()
            holder.propertiesMap = hashMapOf()
            // The search matches gimbal elements at any depth below props.
            document.selectNodes("//props//gimbal").forEach { node ->
                val prop = BleProperties()
                val element = node as Element
                // Basic info is loaded first because later loaders, such as loadAutoRotation, read
                // fields it sets.
                element.loadBasicInfo(prop)
                element.loadFirmwares(prop)
                element.loadStrength(prop)
                element.loadAutoStrength(prop)
                element.loadCustomStrength(prop)
                element.loadJoystickControl(prop)
                element.loadJoystickRollControl(prop)
                prop.followModeProperty.apply { element.loadPropertyGroup(this, "followMode") }
                prop.joystickSettingProperty.apply { element.loadPropertyGroup(this, "joystickSetting") }
                element.loadCameraConnection(prop)
                prop.triggerKeyConfigProperty.apply { element.loadPropertyGroup(this, "triggerKey") }
                element.loadModeKey(prop)
                element.loadAutoRotation(prop)
                element.loadShootingScene(prop)
                prop.horizontalCalibrationProperty.apply { element.loadProperty(this, "horizontalCalibration") }
                prop.timelapsePathProperty.apply { element.loadProperty(this, "timelapsePath") }
                prop.rotateSpecifiedAngleProperty.apply { element.loadProperty(this, "rotateSpecifiedAngle") }
                prop.followSettingProperty.apply { element.loadProperty(this, "followSetting") }
                prop.defaultModeGimbalPowerOnProperty.apply { element.loadProperty(this, "defaultModeGimbalPowerOn") }
                element.loadElectricity(prop)
                // Keyed by model, so two gimbal elements with the same model leave only the later
                // one.
                holder.propertiesMap[prop.model] = prop
            }
            return holder
        } catch (e: Exception) {
            Gimbal.instance.logger.log(Log.ERROR, "properties file parsing failed", e)
        } finally {
            // Closing here rather than in the try block means the stream is also released when
            // parsing throws.
            IOUtils.close(input)
        }
        return null
    }
}
