/*
 * Turns a server capability config JSON into feature flags, allowed image and video options,
 * context limits, model labels and quota text. A nextExperience block with the expected version
 * switches the video and context rules to larger ranges. Without it, values come from top-level
 * keys. Getters recompute on every access.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

class AICapabilities(private val config: JSONObject) {
    /**
     * Null for any other version, so every rule below falls back to the legacy branch.
     */
    val modern = config.optJSONObject("nextExperience")
        ?.takeIf { it.str("version") == "ai-next-0.2.0" }
    val economy = config.str("textProfile") == "economy"
    val personal = config.optJSONObject("personalAssistant")
        ?.takeIf { it.optBoolean("available") && it.str("consentVersion") == "draravan-personal-ai-2026-10-21" } != null
    val streaming = config.optJSONObject("stream")
        ?.takeIf { it.optInt("version") == 1 && it.str("transport") == "sse" } != null

    private fun JSONObject.strings(name: String): List<String> =
        optJSONArray(name)?.let { values -> List(values.length()) { values.optString(it) } } ?: emptyList()

    private fun JSONObject.ints(name: String): List<Int> =
        optJSONArray(name)?.let { values -> List(values.length()) { values.optInt(it) } } ?: emptyList()

    val imageSizes: List<String>
        get() {
            val local = if (config.str("imageSpeedProfile") == "fast") listOf("1024x1024", "1536x1024", "1024x1536", "1280x720")
            else listOf("2048x2048", "1536x1024", "1024x1536", "2560x1440")
            // Without a modern block this is empty; with fast profile and server sizes 2048x2048
            // and 1024x1024, only 1024x1024 survives.
            return modern?.strings("imageSizes").orEmpty().filter { it in local }
        }

    val defaultImageSize: String
        get() {
            val value = modern?.str("defaultImageSize")
            return value?.takeIf { it in imageSizes } ?: imageSizes.firstOrNull().orEmpty()
        }

    val videoDurations: List<Int>
        get() = (modern ?: config).ints("videoDurations")
            .filter { it in (if (modern != null) listOf(8, 12, 16, 20) else listOf(4, 8, 12)) }

    val videoSizes: List<String>
        get() = (modern ?: config).strings("videoSizes")
            .filter { it in listOf("720x1280", "1280x720", "1080x1920", "1920x1080") }

    val defaultVideoSeconds: Int
        get() {
            val value = (modern ?: config).optInt("defaultVideoSeconds", 8)
            // A legacy config with defaultVideoSeconds 16 and durations 4 and 12 returns 4, and
            // with no durations it returns 8.
            return if (value in videoDurations) value else videoDurations.firstOrNull() ?: 8
        }

    fun advanced(action: String, requested: Boolean): Boolean {
        if (category(action) == "text" && economy) return false
        // An explicit request wins unless the action is economy text; otherwise only gold tier
        // outside task-aware routing gets advanced.
        return requested || (config.str("modelRouting") != "task-aware-v1" && config.str("tier") == "gold")
    }

    fun contextLimits(advanced: Boolean): Pair<Int, Int> {
        val context = modern?.optJSONObject("contextLimits") ?: config.optJSONObject("contextLimits")
        val messages = context?.optInt("maxMessages", if (modern != null) 32 else 12)
            ?.coerceIn(1, if (modern != null) 80 else 32) ?: 12
        val maximum = if (modern != null) { if (advanced) 200_000 else 64_000 } else if (advanced) 64_000 else 24_000
        val bytes = context?.optInt(if (advanced) "advancedBytes" else "basicBytes", if (advanced) 24_000 else 10_000)
            ?.coerceIn(1, maximum) ?: 10_000
        return messages to bytes
    }

    fun modelLabel(action: String, requested: Boolean): String = when {
        category(action) == "text" && economy -> "高效模式"
        requested -> "高级体验"
        config.str("modelRouting") == "task-aware-v1" -> "自动选择模型"
        else -> "基础助手"
    }

    fun remaining(category: String): String = if (
        config.str("quotaMode") == "unlimited" && config.strings("unlimitedCategories").contains(category)
    ) "不限次数" else config.optJSONObject("quota")?.optInt(category)?.toString() ?: "尚未取得"

    companion object {
        /**
         * Any action other than image or video counts against the text quota.
         */
        fun category(action: String): String = when (action) {
            "image" -> "images"
            "video" -> "videos"
            else -> "text"
        }
    }
}
