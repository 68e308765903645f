/*
 * Mode key configuration counts as supported only when its group is supported and at least one
 * combo number is listed.
 */
package com.telnevia.lib.gimbal.property

class ModeKeyConfigProperty : PropertyGroup() {
    val supportedCombos = ArrayList<Int>()

    fun isCombosSupported(combosNum: Int): Boolean {
        return supportedCombos.contains(combosNum)
    }

    override fun isSupported(): Boolean {
        return super.isSupported() && supportedCombos.isNotEmpty()
    }
}
