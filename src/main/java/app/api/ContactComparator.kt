/*
 * Orders contacts by name, nulls first; a null contact throws.
 */
package app.api

import app.model.Contact

class ContactComparator : Comparator<Contact> {
    override fun compare(c1: Contact?, c2: Contact?) = compareValues(c1!!.name, c2!!.name)
}
