/*
 * One sorted contact-list entry with its section letter and search fields.
 */
package cc.draravan.nativeapp.domain

data class ContactRow(
    val uid: String,
    val displayName: String,
    val subtitle: String,
    val avatar: String,
    val section: String,
    val searchFields: ContactSearchFields,
)
