// Stands in for the QuaviFen waiting-room SDK's room status (outside code), written from QuavifenWebView,
// which reads it as the Parcelable extra "status" and shows one page for each value.
package com.nf4.enums

import android.os.Parcel
import android.os.Parcelable

enum class Status : Parcelable {
    /** In the queue: position, wait time and progress are shown and asked again. */
    WAIT,
    /** The service refuses entry. */
    BLOCK,
    /** Entry refused because the visits look automated; the error page is shown. */
    MACRO,
    /** Before the service opens: a countdown to the opening. */
    PRE_WAIT,
    /** A waiting window after the queue: a countdown to its end. */
    POST_WAIT;

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel) = valueOf(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Status>(size)
        }
    }
}
