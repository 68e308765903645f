/*
 * Labeled Double value that displays only its label and can be passed through a Parcel.
 */
package com.telnevia.gimbalCamera.model.entity

import android.os.Parcel
import android.os.Parcelable
import cn.wandersnail.commons.base.interfaces.IText
import kotlin.jvm.JvmField

/**
 * 功能：处理Double类型的显示值
 */
class DoubleText @JvmOverloads constructor(val label: String, var value: Double = 0.0) : IText, Parcelable {
    /**
     * Reads the label and then the value, the same order writeToParcel writes them; a null label
     * becomes an empty string.
     */
    constructor(source: Parcel) : this(source.readString() ?: "", source.readDouble())

    /**
     * The display text is the label alone; the value is never shown.
     */
    override fun getText(): String {
        return label
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(label)
        writeDouble(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DoubleText> = object : Parcelable.Creator<DoubleText> {
            override fun createFromParcel(source: Parcel): DoubleText = DoubleText(source)
            override fun newArray(size: Int): Array<DoubleText?> = arrayOfNulls(size)
        }
    }
}
