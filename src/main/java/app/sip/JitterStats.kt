/*
 * Carries four jitter figures across a Parcel. The parcel constructor reads them in the order
 * writeToParcel writes them, and CREATOR ties the two together for Android's Parcelable machinery.
 */
package app.sip

import android.os.Parcel
import android.os.Parcelable

/**
 * The jitter part of the Sip RTP stats, in milliseconds.
 */
class JitterStats() : Parcelable {

    private var min: Int = 0
    private var mean: Int = 0
    private var max: Int = 0
    private var last: Int = 0

    /**
     * The read order must match writeToParcel exactly, or the values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        min = parcel.readInt()
        mean = parcel.readInt()
        max = parcel.readInt()
        last = parcel.readInt()
    }

    /**
     * For example, this gives "Min: 1 Mean: 3 Max: 9 Last: 2".
     */
    override fun toString(): String {
        return "Min: $min Mean: $mean Max: $max Last: $last"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(min)
        parcel.writeInt(mean)
        parcel.writeInt(max)
        parcel.writeInt(last)
    }

    companion object CREATOR : Parcelable.Creator<JitterStats> {

        override fun createFromParcel(parcel: Parcel): JitterStats {
            return JitterStats(parcel)
        }

        override fun newArray(size: Int): Array<JitterStats?> {
            return arrayOfNulls(size)
        }
    }
}
