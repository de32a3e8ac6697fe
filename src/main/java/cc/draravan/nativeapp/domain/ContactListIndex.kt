/*
 * Builds an unmodifiable, sorted, sectioned contact list from friend JSON objects and filters it
 * by search text. build turns each friend into a ContactRow, derives a Latin sort name through ICU
 * transliteration when available or a GB2312 initial lookup otherwise, and assigns an A–Z or #
 * section. Rows are ordered by section, then collation key, then uid. The constructor computes
 * section start indices from that order, so rows must arrive grouped by section.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject
import java.nio.charset.Charset
import java.text.CollationKey
import java.text.Collator
import java.text.Normalizer
import java.util.Collections
import java.util.Locale

class ContactListIndex private constructor(
    val rows: List<ContactRow>,
) {
    val totalCount: Int get() = rows.size
    val sections: List<ContactSection> = sectionsFor(rows)

    fun search(query: String): List<ContactRow> {
        // A blank query returns the stored list itself; otherwise the filter keeps build order and
        // returns a fresh unmodifiable copy.
        if (query.isBlank()) return rows
        return rows
            .filter { it.searchFields.matches(query) }
            .frozen()
    }

    companion object {
        fun build(friends: Iterable<JSONObject>, locale: Locale = Locale.ROOT): ContactListIndex {
            // PRIMARY strength compares base letters only, so case and accents do not separate
            // names; uid breaks any remaining tie.
            val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
            val sorted = friends.map { friend ->
                val uid = friend.str("uid")
                val displayName = friend.contactName()
                val sortName = sortNameFor(displayName)
                val username = friend.str("username")
                // aliases adds the name field and the Latin sort name, so a query in Latin letters
                // can find a name written in Han characters.
                ContactRow(
                    uid = uid,
                    displayName = displayName,
                    subtitle = "@" + username + " · UID " + uid,
                    avatar = friend.str("avatarDataUrl"),
                    section = sectionForSortName(sortName),
                    searchFields = ContactSearchFields(
                        displayName = displayName,
                        username = username,
                        uid = uid,
                        aliases = friend.name() + " " + sortName,
                    ),
                ) to collator.getCollationKey(sortName)
            }.sortedWith(
                compareBy<Pair<ContactRow, CollationKey>>(
                    { sectionRank(it.first.section) },
                    { it.second },
                    { it.first.uid },
                ),
            ).map { it.first }
            return ContactListIndex(sorted.frozen())
        }

        fun sectionFor(displayName: String): String = sectionForSortName(sortNameFor(displayName))

        private fun sectionForSortName(displayName: String): String {
            // NFKD splits an accented letter into base plus mark, so É yields E; letters with no
            // decomposition, such as Æ or Ł, are mapped by hand. Empty input or a first character
            // outside A–Z gives #.
            val first = Normalizer.normalize(displayName.trimStart(), Normalizer.Form.NFKD)
                .uppercase(Locale.ROOT)
                .firstOrNull()
                ?.let { value ->
                    when (value) {
                        'Æ' -> 'A'
                        'Ð', 'Đ' -> 'D'
                        'Ø' -> 'O'
                        'Ł' -> 'L'
                        'Œ' -> 'O'
                        else -> value
                    }
                }
            return first?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"
        }

        internal fun sortNameFor(value: String): String {
            val normalized = value.trim()
                .map { traditional[it] ?: it }
                .joinToString("")
            // Reflection and runCatching let this run where the ICU class is absent or the call
            // throws, falling through to the GB2312 path; calls are serialized on the shared
            // instance.
            transliterator?.let { instance ->
                val transliterated = runCatching {
                    synchronized(instance) {
                        instance.javaClass
                            .getMethod("transliterate", String::class.java)
                            .invoke(instance, normalized) as String
                    }
                }.getOrNull()
                if (transliterated != null) return transliterated
            }
            // Fallback without ICU: map CJK characters to their pinyin initial via GB2312 code ranges.
            return normalized.map { character ->
                if (character !in '\u3400'..'\u9fff') {
                    return@map character.toString()
                }
                // Only characters that encode to exactly two GB2312 bytes are looked up; all
                // others are kept unchanged.
                val bytes = character.toString().toByteArray(Charset.forName("GB2312"))
                if (bytes.size != 2) {
                    return@map character.toString()
                }
                // Joins the two bytes into one unsigned value minus 65536, giving a negative code;
                // indexOfLast picks the last boundary not above it. A code below the first
                // boundary (-1) or an index past the end of initials keeps the character.
                val code = ((bytes[0].toInt() and 0xff) * 256 + (bytes[1].toInt() and 0xff)) - 65536
                val index = initialBoundaries.indexOfLast { code >= it }
                if (index in initials.indices) initials[index].toString() else character.toString()
            }.joinToString("")
        }

        fun sectionsFor(rows: List<ContactRow>): List<ContactSection> {
            val sections = mutableListOf<ContactSection>()
            var previous: String? = null
            // A new section starts whenever the letter changes and records its first row index;
            // rows A, A, B give A at 0 and B at 2.
            rows.forEachIndexed { index, row ->
                if (row.section != previous) {
                    sections += ContactSection(row.section, index)
                }
                previous = row.section
            }
            return sections.frozen()
        }

        /**
         * Letters rank 0 to 25 by offset from A, so C is 2, and # ranks 26 to sort last.
         */
        private fun sectionRank(section: String): Int = if (section == "#") 26 else section[0] - 'A'

        private val initials = "ABCDEFGHJKLMNOPQRSTWXYZ"
        private val initialBoundaries = intArrayOf(
            -20319, -20283, -19775, -19218, -18710, -18526, -18239, -17922, -17417, -16474, -16212,
            -15640, -15165, -14922, -14914, -14630, -14149, -14090, -13318, -12838, -12556, -11847,
            -11055, -10246,
        )

        // Pairs of traditional -> simplified characters for common surnames.
        private val traditional =
            "\u5f35\u5f20\u9673\u9648\u5289\u5218\u8d99\u8d75\u5433\u5434\u912d\u90d1\u99ae\u51af\u9ec3\u9ec4\u9127\u9093\u8b1d\u8c22\u97d3\u97e9\u76e7\u5362\u856d\u8427\u8449\u53f6\u8cf4\u8d56\u7f85\u7f57\u937e\u949f\u8607\u82cf\u694a\u6768\u9678\u9646\u8a31\u8bb8\u99ac\u9a6c\u9f8d\u9f99\u9322\u94b1\u5b6b\u5b59\u9f94\u9f9a"
                .toList()
                .chunked(2)
                .filter { it.size == 2 }
                .associate { (source, target) -> source to target }

        // ICU transliterator looked up reflectively; null where it is unavailable.
        private val transliterator: Any? by lazy {
            // Evaluated once on first use; null when the class or method is missing or getInstance
            // throws.
            runCatching {
                Class.forName("android.icu.text.Transliterator")
                    .getMethod("getInstance", String::class.java)
                    .invoke(null, "Han-Latin; Latin-ASCII")
            }.getOrNull()
        }

        /**
         * Copying before wrapping keeps later changes to the source out of the returned list.
         */
        private fun <T> Collection<T>.frozen(): List<T> = Collections.unmodifiableList(ArrayList(this))
    }
}
