/*
 * Orders users by first name, nulls first; a null user throws.
 */
package app.api

import app.model.ContactInfo

class UserComparator : Comparator<ContactInfo> {
    override fun compare(c1: ContactInfo?, c2: ContactInfo?) = compareValues(c1!!.firstName, c2!!.firstName)
}
