/*
 * Pairs a label string with an integer row position, compared by value.
 */
package cc.draravan.nativeapp.domain

data class ContactSection(val label: String, val firstRow: Int)
