/*
 * Supported when either the normal or the custom scene property is supported.
 */
package com.telnevia.lib.gimbal.property

class ShootingSceneProperty : Supportable {
    var normal = Property()
    var custom = Property()

    override fun isSupported(): Boolean {
        return normal.isSupported || custom.isSupported
    }
}
