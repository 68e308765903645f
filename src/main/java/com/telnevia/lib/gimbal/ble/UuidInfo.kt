/*
 * Mutable holder for one UUID profile, stored in GattUuids.profiles; each UUID stays random until
 * assigned.
 */
package com.telnevia.lib.gimbal.ble

import java.util.UUID

class UuidInfo {

    var uuidType:Int = 0    // uuid类型
    var name:String = ""    // uuid名称
    var serviceUuid:UUID = UUID.randomUUID()   // 写服务
    var notifyServiceUuid:UUID = UUID.randomUUID()
    var writeUuid:UUID = UUID.randomUUID()
    var notifyUuid:UUID = UUID.randomUUID()
    var readUuid:UUID = UUID.randomUUID()

}
