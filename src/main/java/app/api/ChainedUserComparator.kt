/*
 * Orders users by the wrapped comparator and breaks its ties by last name, nulls first.
 */
package app.api

import app.model.ContactInfo

class ChainedUserComparator(private val comparator: Comparator<ContactInfo>) : Comparator<ContactInfo> {
    override fun compare(c1: ContactInfo, c2: ContactInfo): Int {
        val primaryCompare = comparator.compare(c1, c2)
        return if (primaryCompare != 0) {
            primaryCompare
        } else compareValues(c1.lastName, c2.lastName)
    }
}
