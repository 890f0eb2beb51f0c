/*
 * Holds RTP packet counters and jitter figures for a call. As a Parcelable it can be passed
 * between components, and it renders itself as multi-line text.
 */
package app.sip

import android.os.Parcel
import android.os.Parcelable

/**
 * A class which represents the Sip RTP stats
 */
class PacketStats() : Parcelable {

    private var packets: Int = 0
    private var discarded: Int = 0
    private var lost: Int = 0
    private var reordered: Int = 0
    private var duplicated: Int = 0
    private var jitter: JitterStats? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change on one side must
     * be mirrored on the other, or values shift into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        packets = parcel.readInt()
        discarded = parcel.readInt()
        lost = parcel.readInt()
        reordered = parcel.readInt()
        duplicated = parcel.readInt()
        // Yields null when null was written, which matches the nullable field; toString then
        // prints it as null.
        jitter = parcel.readParcelable(JitterStats::class.java.classLoader)
    }

    override fun toString(): String {
        return "Pkts: $packets\nDiscard: $discarded\nLoss: $lost\nReorder: $reordered\nDuplicate: $duplicated\nJitter: $jitter\n"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(packets)
        parcel.writeInt(discarded)
        parcel.writeInt(lost)
        parcel.writeInt(reordered)
        parcel.writeInt(duplicated)
        parcel.writeParcelable(jitter, 0)
    }

    companion object CREATOR : Parcelable.Creator<PacketStats> {

        override fun createFromParcel(parcel: Parcel): PacketStats {
            return PacketStats(parcel)
        }

        override fun newArray(size: Int): Array<PacketStats?> {
            return arrayOfNulls(size)
        }
    }
}
