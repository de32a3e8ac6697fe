/*
 * Turns an AI reply into a list of typed blocks, and a block's text into plain text with styled
 * spans. blocks scans the lines with one shared index. Each branch consumes its own lines and
 * loops again, while plain lines wait in a paragraph buffer that is flushed before any other block
 * and at the end. inline strips code, bold, link and italic markers and records span offsets into
 * the stripped text. It then adds citation links from AIWebCitations.
 */
package cc.draravan.nativeapp.domain

object AIResponseFormatting {
    fun blocks(source: String): List<AIResponseBlock> {
        // Windows line endings are folded first, so no split line keeps a trailing carriage
        // return.
        val lines = source.replace("\r\n", "\n").split('\n')
        val result = mutableListOf<AIResponseBlock>()
        val paragraph = mutableListOf<String>()
        var index = 0

        // Emits all pending plain lines as one paragraph and empties the buffer; calling it before
        // each other block keeps the output in source order.
        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                result += AIResponseBlock("paragraph", paragraph.joinToString("\n"))
                paragraph.clear()
            }
        }

        while (index < lines.size) {
            val line = lines[index]
            val trimmed = line.trim()
            // Three or more backticks or tildes open a fence, and the rest of the line becomes the
            // language, so "```kotlin" gives "kotlin".
            val fence = Regex("^\\s*(`{3,}|~{3,})(.*)$").find(line)
            if (fence != null) {
                flushParagraph()
                val marker = fence.groupValues[1]
                val code = mutableListOf<String>()
                index += 1
                // A line closes the fence when its trimmed text starts with the same marker, so
                // "````" also closes "```"; an unclosed fence runs to the end of input.
                while (index < lines.size && !lines[index].trim().startsWith(marker)) {
                    code += lines[index]
                    index += 1
                }
                // The closing fence is skipped only when one was found.
                if (index < lines.size) index += 1
                result += AIResponseBlock("code", code.joinToString("\n"), language = fence.groupValues[2].trim())
                continue
            }
            // A table needs a header row followed by a separator row such as |---|:---:|
            if (index + 1 < lines.size && line.contains('|') && lines[index + 1].contains('|')) {
                val separator = cells(lines[index + 1])
                // The separator needs at least two cells, each three or more dashes with optional
                // colons, so "|---|" alone is not a table.
                if (separator.size > 1 && separator.all { it.matches(Regex(":?-{3,}:?")) }) {
                    flushParagraph()
                    val rows = mutableListOf(cells(line))
                    index += 2
                    // Body rows continue until a line has no pipe or is blank.
                    while (index < lines.size && lines[index].contains('|') && lines[index].isNotBlank()) {
                        rows += cells(lines[index])
                        index += 1
                    }
                    result += AIResponseBlock("table", rows = rows)
                    continue
                }
            }
            val heading = Regex("^\\s*#{1,6}\\s+(.+)$").find(line)
            val list = Regex("^\\s*(?:([-+*])|(\\d{1,3}[.)]))\\s+(.+)$").find(line)
            val quote = Regex("^\\s*>\\s?(.*)$").find(line)
            // Dividers are tested before lists because "- - -" and "* * *" would also match the
            // list pattern.
            when {
                trimmed.isEmpty() -> flushParagraph()
                Regex("^\\s*([-*_])(?:\\s*\\1){2,}\\s*$").matches(line) -> {
                    flushParagraph()
                    result += AIResponseBlock("divider")
                }
                heading != null -> {
                    flushParagraph()
                    result += AIResponseBlock("heading", heading.groupValues[1])
                }
                list != null -> {
                    flushParagraph()
                    // A bullet leaves group 2 empty, so the marker becomes "•"; "12) item" keeps
                    // "12)" as its marker. Each list line becomes its own block.
                    result += AIResponseBlock(
                        "list",
                        list.groupValues[3],
                        list.groupValues[2].ifEmpty { "•" }
                    )
                }
                quote != null -> {
                    flushParagraph()
                    result += AIResponseBlock("quote", quote.groupValues[1])
                }
                else -> paragraph += line
            }
            index += 1
        }
        flushParagraph()
        return result
    }

    // Splits a table row on unescaped pipes and unescapes "\|" inside cells.
    private fun cells(line: String): List<String> =
        line.trim()
            .removePrefix("|")
            .removeSuffix("|")
            .split(Regex("(?<!\\\\)\\|"))
            .map { it.trim().replace("\\|", "|") }

    fun inline(source: String, urls: List<String> = emptyList()): AIResponseInline {
        val text = StringBuilder()
        val spans = mutableListOf<AIResponseSpan>()
        // Inline code, **bold**, __bold__, [label](url) and *italic*.
        val pattern = Regex(
            "(`+)(.*?)\\1|\\*\\*([^*\\n]+)\\*\\*|__([^_\\n]+)__|\\[([^]\\n]+)]\\(([^)\\s]+)\\)|(?<![\\\\*])\\*([^*\\s](?:[^*\\n]*?[^*\\s])?)\\*(?!\\*)"
        )
        var cursor = 0
        for (match in pattern.findAll(source)) {
            text.append(source.substring(cursor, match.range.first))
            // start is an offset in the stripped output, not in source, so spans line up with the
            // returned text.
            val start = text.length
            val kind = when {
                // Code is tested first because group 1 is non-empty only when the code alternative
                // matched.
                match.groups[1]?.value?.isNotEmpty() == true -> "code"
                match.groups[3]?.value?.isNotEmpty() == true ||
                    match.groups[4]?.value?.isNotEmpty() == true -> "bold"
                match.groups[5]?.value?.isNotEmpty() == true -> "link"
                else -> "italic"
            }
            val label = when (kind) {
                "code" -> match.groups[2]?.value.orEmpty()
                "bold" -> match.groupValues[3].ifEmpty { match.groupValues[4] }
                "link" -> match.groups[5]?.value.orEmpty()
                else -> match.groups[7]?.value.orEmpty()
            }
            text.append(label)
            val link = if (kind == "link") AIWebCitations.safeURL(match.groups[6]?.value.orEmpty()) else null
            // A link whose URL fails safeURL keeps its label as plain text with no span.
            if (kind != "link" || link != null) {
                spans += AIResponseSpan(start, text.length, kind, link)
            }
            cursor = match.range.last + 1
        }
        text.append(source.substring(cursor))
        val base = text.toString()
        // Citations are found in the stripped text, so "see [2]" with two valid URLs gives a link
        // span over offsets 4 to 7 pointing at the second URL.
        for (citation in AIWebCitations.links(base, urls)) {
            // Markers lying wholly inside a code span stay plain.
            val inCode = spans.any { it.kind == "code" && it.start <= citation.start && it.end >= citation.end }
            if (!inCode) {
                spans += AIResponseSpan(citation.start, citation.end, "link", citation.url)
            }
        }
        return AIResponseInline(base, spans)
    }
}
