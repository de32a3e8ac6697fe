/*
 * Validates a bundled JSON of legal documents and hashes their core text. decode checks that each
 * key in documentKeys names a complete document and returns the parsed bundle. coreFingerprint
 * hashes the first coreSectionCount sections to a hex SHA-256. Failures throw
 * IllegalStateException or IllegalArgumentException.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.str
import org.json.JSONObject
import java.security.MessageDigest

object LegalDocuments {
    const val assetName = "legal-documents.json"
    val documentKeys = listOf("serviceAgreement", "privacyPolicy")

    fun decode(serialized: String): JSONObject {
        val bundle = JSONObject(serialized)
        documentKeys.forEach { key ->
            val document = bundle.optJSONObject(key) ?: throw IllegalStateException("法律文件暂时无法读取")
            val sections = document.list("sections")
            // optInt yields 0 when the count is absent, which fails the coreSectionCount > 0
            // check.
            val coreSectionCount = document.map("sourceBaseline").optInt("coreSectionCount")
            // At least one section must follow the core: with a count of 5, six or more sections
            // are needed.
            require(
                document.str("title").isNotBlank() &&
                document.str("version").isNotBlank() &&
                document.str("effectiveDate").isNotBlank() &&
                coreSectionCount > 0 &&
                sections.size > coreSectionCount &&
                document.str("reviewNotice").isNotBlank()
            )
            // Every section, core or not, needs a title and at least one non-blank paragraph.
            sections.forEach { section ->
                require(section.str("title").isNotBlank())
                val paragraphs = section.optJSONArray("paragraphs") ?: throw IllegalStateException("法律正文不完整")
                require(paragraphs.length() > 0)
                (0 until paragraphs.length()).forEach { index ->
                    require(paragraphs.optString(index).isNotBlank())
                }
            }
            // Sections past the core must include the platform appendix.
            require(sections.drop(coreSectionCount).any { section -> section.str("title").contains("平台适配附录") })
        }
        return bundle
    }

    // SHA-256 over the core sections, joined with record and unit separators.
    fun coreFingerprint(document: JSONObject): String {
        val coreSectionCount = document.map("sourceBaseline").optInt("coreSectionCount")
        val sections = document.list("sections")
        // Unlike decode, this allows a count equal to the number of sections.
        require(coreSectionCount > 0 && coreSectionCount <= sections.size)
        return sections.take(coreSectionCount).joinToString(separator = "\u001e") { section ->
            val paragraphs = section.getJSONArray("paragraphs")
            val body = (0 until paragraphs.length()).joinToString(separator = "\u001f") { index ->
                paragraphs.getString(index)
            }
            // Each section contributes its title, a unit separator, then its paragraphs joined by
            // unit separators.
            section.str("title") + '\u001f' + body
        }.let { core ->
            MessageDigest.getInstance("SHA-256")
                .digest(core.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
