/*
 * Carries a label and a double value that can cross a Parcel, displays the label through IText,
 * and sorts by label alone.
 */
package com.telnevia.gimbal.model.entity

import android.os.Parcel
import android.os.Parcelable

import cn.wandersnail.commons.base.interfaces.IText

class DoubleText @JvmOverloads constructor(
    private val text: String,
    var value: Double = 0.0
) : IText, Parcelable, Comparable<DoubleText>{
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readDouble()
    )

    val rawText: String
        get() = text

    override fun getText(): String {
        return text
    }

    /**
     * Only the label is compared, so two items with equal text but different values rank as equal.
     */
    override fun compareTo(other: DoubleText): Int {
        return text.compareTo(other.text)
    }

    override fun describeContents() = 0

    /**
     * The string is written before the double, the order the Parcel constructor reads them back
     * in; swapping either side breaks restoring.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(text)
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
