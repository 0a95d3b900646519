/*
 * Pairs an id with an Android Uri and makes it Parcelable: writeToParcel writes the id then the
 * Uri, and Creator must read them back in that order.
 */
package si.elsaza.rtv4dandroidtv_ab.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class TvMediaBackground(
        val id: String,
        val uri: Uri) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeParcelable(uri, flags)
    }

    class Creator : Parcelable.Creator<TvMediaBackground> {
        override fun createFromParcel(parcel: Parcel): TvMediaBackground {
            // The !! assertions throw if either value comes back null.
            return TvMediaBackground(parcel.readString()!!, parcel.readParcelable<Uri>(TvMediaBackground::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<TvMediaBackground?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        /**
         * Android finds the Creator through this static field.
         */
        @JvmField val CREATOR: Parcelable.Creator<TvMediaBackground> = Creator()
    }
}
