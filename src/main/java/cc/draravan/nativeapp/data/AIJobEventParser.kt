package cc.draravan.nativeapp.data

import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Server-sent events of one AI job, fed one byte at a time. `data:` lines are joined with newlines
 * and an `event:` name becomes `type` when the data has none; a blank line completes the event,
 * which is returned as JSON. Events of another job are passed over.
 */
class AIJobEventParser(private val jobId: String) {
    private val line = ByteArrayOutputStream()
    private val data = StringBuilder()
    private var type = ""
    private var hasData = false

    fun consume(byte: Int): JSONObject? {
        if (byte != '\n'.code) {
            line.write(byte)
            return null
        }
        val text = line.toString(Charsets.UTF_8.name()).removeSuffix("\r")
        line.reset()
        if (text.isNotEmpty()) {
            val field = text.substringBefore(':')
            val value = text.substringAfter(':', "").removePrefix(" ")
            when (field) {
                "data" -> {
                    if (hasData) data.append('\n')
                    data.append(value)
                    hasData = true
                }
                "event" -> type = value
            }
            return null
        }
        val payload = data.toString()
        val name = type
        data.setLength(0)
        type = ""
        if (!hasData) return null
        hasData = false
        val event = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        if (!event.has("type") && name.isNotEmpty()) event.put("type", name)
        val owner = event.str("jobId").ifEmpty { event.map("job").str("id") }
        return event.takeIf { owner.isEmpty() || owner == jobId }
    }
}
