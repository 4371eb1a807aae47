// Stands in for the QuaviFen waiting-room SDK's answer of the queue server (outside code), written from
// ApiClient.parseResponse, which builds it, and from QuavifenWebView, which gets it as the Parcelable extra
// "response" (imported there as com.nf4.model.ValidateResponse; one class for both names).
// Times (timestamp, *Ts) are epoch milliseconds; timestamp is the server's Date header when there is one.
package app.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ResponseData(
    val timestamp: Long,
    val code: Int,
    val message: String?,
    val key: String?,
    /** Visitors ahead in the queue. */
    val nwait: Int?,
    /** Visitors behind in the queue. */
    val nnext: Int?,
    /** Visitors let in per second. */
    val tps: Float?,
    val ttl: Int?,
    val ip: String?,
    val port: Int?,
    val vwrHtml: String?,
    val vwrType: String?,
    val preBeginTs: Long?,
    val preEndTs: Long?,
    val postBeginTs: Long?,
    val postEndTs: Long?,
    val sticky: String?,
    val liveMessage: String?,
    val chkEnterCnt: Int?,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Json.encodeToString(serializer(), this))

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ResponseData> {
            override fun createFromParcel(source: Parcel) = Json.decodeFromString(serializer(), source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<ResponseData>(size)
        }
    }
}
