package cc.draravan.nativeapp.domain

import java.net.URI

object AIWebCitations {
    // Accepts only https URLs with a dotted host and no user info.
    fun safeURL(value: String): String? = try {
        val url = URI(value)
        // URI throws on malformed input and require throws on failure; both give null.
        require(url.scheme == "https" && url.host?.contains('.') == true && url.userInfo == null)
        value
    } catch (_: Throwable) {
        null
    }

    // Turns [n] markers into links to the n-th (1-based) URL.
    fun links(text: String, urls: List<String>): List<AIWebCitation> =
        Regex("\\[(\\d+)\\]").findAll(text).mapNotNull { match ->
            val index = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
            // "[0]" or a number past the list gets no link.
            val url = safeURL(urls.getOrNull(index - 1) ?: return@mapNotNull null)
                ?: return@mapNotNull null
            AIWebCitation(match.range.first, match.range.last + 1, url)
        }.toList()
}
