package com.telnevia.basic.interfaces

interface Rotatable {
    /**
     * @param rotation 0, 90, 180 or 270 degrees
     */
    fun rotate(rotation: Int)
}
