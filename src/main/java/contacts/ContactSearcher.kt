/*
 * Reads every data row of the contacts provider in one query, with no selection and sorted by
 * contact id, and folds the rows into one Contact per id. Filtering by search type and text runs
 * afterwards, in memory, on the finished contacts. The whole table is read on each call, and the
 * returned list keeps the order in which ids first appeared, because the contacts are kept in a
 * LinkedHashMap.
 */
package contacts

import android.app.Activity
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data

/**
 * Searches the device's contacts (the contacts provider's data rows, one contact per contact id).
 * search type "name", "phone", "email" or "company" matches that field; any other type matches any
 * of them. An empty text matches every contact.
 */
object ContactSearcher {

    /**
     * Every field starts as "" rather than null, so the filter can call contains on each one, and
     * a contact with no row of a kind keeps "" there.
     */
    class Contact(val contactUid: String) {
        var fullName = ""
        var mobileNumber = ""
        var companyTelephone = ""
        var faxNumber = ""
        var email = ""
        var companyName = ""
        var department = ""
        var contactBoxId = ""
    }

    fun search(activity: Activity, type: String, text: String): List<Contact> {
        val contacts = LinkedHashMap<String, Contact>()
        val projection = arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA5)
        // The column indexes below follow this projection: 0 contact id, 1 display name, 2
        // mimetype, 3 DATA1, 4 DATA2, 5 DATA5. A null cursor leaves the map empty, and use closes
        // the cursor.
        activity.contentResolver.query(Data.CONTENT_URI, projection, null, null, Data.CONTACT_ID)?.use { c ->
            while (c.moveToNext()) {
                // A row without a contact id is skipped.
                val id = c.getString(0) ?: continue
                val contact = contacts.getOrPut(id) { Contact(id) }
                val value = c.getString(3) ?: ""
                // The name comes from the first row of the contact that has a non-null name; later
                // rows never overwrite it.
                if (contact.fullName.isEmpty()) contact.fullName = c.getString(1) ?: ""
                when (c.getString(2)) {
                    // Only mobile, work and work fax numbers are kept. If one contact has two rows
                    // of the same type, the later row wins; for example, two mobile rows leave the
                    // second number in mobileNumber.
                    Phone.CONTENT_ITEM_TYPE -> when (c.getInt(4)) {
                        Phone.TYPE_MOBILE -> contact.mobileNumber = value
                        Phone.TYPE_WORK -> contact.companyTelephone = value
                        Phone.TYPE_FAX_WORK -> contact.faxNumber = value
                    }
                    Email.CONTENT_ITEM_TYPE -> contact.email = value
                    Organization.CONTENT_ITEM_TYPE -> {
                        contact.companyName = value
                        contact.department = c.getString(5) ?: ""
                    }
                }
            }
        }
        return contacts.values.filter { c ->
            val fields = when (type) {
                "name" -> listOf(c.fullName)
                "phone" -> listOf(c.mobileNumber, c.companyTelephone, c.faxNumber)
                "email" -> listOf(c.email)
                "company" -> listOf(c.companyName)
                else -> listOf(c.fullName, c.mobileNumber, c.companyTelephone, c.faxNumber, c.email, c.companyName)
            }
            // The test is a case-insensitive substring match, so text "010" matches a mobileNumber
            // "010-1234-5678".
            text.isEmpty() || fields.any { it.contains(text, ignoreCase = true) }
        }
    }
}
