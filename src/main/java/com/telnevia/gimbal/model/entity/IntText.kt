/*
 * Carries a label and an int value that can cross a Parcel, displays the label through IText, and
 * sorts by label alone.
 */
package com.telnevia.gimbal.model.entity

import android.os.Parcel
import android.os.Parcelable

import cn.wandersnail.commons.base.interfaces.IText

class IntText @JvmOverloads constructor(
    private val text: String,
    var value: Int = 0
) : IText, Parcelable, Comparable<IntText>{
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readInt()
    )

    val rawText: String
        get() = text

    override fun getText(): String {
        return text
    }

    /**
     * Ordering uses the label text only, so items with the same text and different values compare
     * as equal.
     */
    override fun compareTo(other: IntText): Int {
        return text.compareTo(other.text)
    }

    override fun describeContents() = 0

    /**
     * The string goes first and the int second, matching the order the Parcel constructor reads
     * them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(text)
        writeInt(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntText> = object : Parcelable.Creator<IntText> {
            override fun createFromParcel(source: Parcel): IntText = IntText(source)
            override fun newArray(size: Int): Array<IntText?> = arrayOfNulls(size)
        }
    }
}
