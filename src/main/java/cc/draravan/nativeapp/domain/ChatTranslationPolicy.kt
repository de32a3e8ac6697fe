/*
 * Decides whether single-message chat translation can be offered and builds its request body.
 * supported validates a server config against fixed plan, version, scope and language
 * expectations, while eligible screens one message. request enforces both checks plus the target
 * language and size limits before assembling the JSON. fingerprint hashes message text, and
 * unavailableNotice maps errors to user-facing text.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.ApiFailure
import cc.draravan.nativeapp.data.json
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ChatTranslationPolicy {
    const val experience = "chat-translation-1"
    const val consent = "draravan-chat-translation-2026-10-21"
    const val endpoint = "/api/accounts/android/chat-translation"
    /**
     * linkedMapOf keeps this listed order when iterating. The keys are the only target codes
     * accepted locally, and the values are display names.
     */
    val languages = linkedMapOf(
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "en" to "English",
        "vi" to "Tiếng Việt",
        "ja" to "日本語",
        "ko" to "한국어",
        "th" to "ไทย",
        "ms" to "Bahasa Melayu",
        "id" to "Bahasa Indonesia",
        "es" to "Español",
        "pt" to "Português",
        "ar" to "العربية",
    )

    /**
     * Every condition must hold. With org.json, a missing boolean reads as false and a missing int
     * as 0, so an incomplete config is rejected. At least one configured target must be a key of
     * languages.
     */
    fun supported(config: JSONObject): Boolean =
        config.optBoolean("available") &&
            config.optBoolean("entitled") &&
            str(config, "requiredPlan") == "blue" &&
            str(config, "experienceVersion") == experience &&
            str(config, "consentVersion") == consent &&
            str(config, "aiConsentVersion").isNotBlank() &&
            str(config, "scope") == "single-message" &&
            config.optBoolean("temporaryOnly") &&
            config.optInt("maxTextBytes") > 0 &&
            config.optJSONArray("targetLanguages")?.let { languages ->
                (0 until languages.length()).any { languages.optString(it) in ChatTranslationPolicy.languages }
            } == true

    /**
     * Group conversations, non-text payloads, blank text and payloads that resolve to a sticker
     * are excluded. In automatic mode, outgoing messages are excluded too.
     */
    fun eligible(message: NativeMessage, automatic: Boolean = false): Boolean =
        !message.conversationKey.startsWith("group:") &&
            str(message.payload, "kind") == "text" &&
            str(message.payload, "text").isNotBlank() &&
            ChatStickers.resolve(message.payload.optJSONObject("sticker")) == null &&
            !(automatic && message.outgoing)

    /**
     * Only a 404, or a 403 carrying that specific code, gets a fixed notice. Other errors show
     * their own message, or a generic fallback when it is null.
     */
    fun unavailableNotice(error: Exception): String = when {
        error is ApiFailure && error.status == 404 -> "当前服务器尚未开放安卓会员聊天翻译，请等待服务更新后重试。"
        error is ApiFailure && error.status == 403 && error.code == "blue_membership_required" ->
            "一对一聊天翻译属于会员权益（20 USD/月）"
        else -> error.message ?: "无法连接翻译服务，请稍后重试"
    }

    /**
     * Produces 64 lowercase hex characters from the SHA-256 of the UTF-8 text bytes, so identical
     * text always yields the same fingerprint.
     */
    fun fingerprint(message: NativeMessage): String =
        MessageDigest.getInstance("SHA-256")
            .digest(str(message.payload, "text").toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun request(config: JSONObject, message: NativeMessage, language: String, requestId: String): JSONObject {
        // check throws IllegalStateException, and each require throws IllegalArgumentException.
        check(supported(config)) { "聊天翻译服务尚未开放" }
        require(eligible(message)) { "只能翻译一对一聊天中的文字消息" }
        val targets = config.optJSONArray("targetLanguages")
        // The language must be known locally and also listed in the config's targets.
        require(language in languages && (0 until (targets?.length() ?: 0)).any { targets?.optString(it) == language })
        val text = str(message.payload, "text")
        // The limit is the smaller of 12,000 and maxTextBytes, counted in UTF-8 bytes. With
        // maxTextBytes 20,000 the cap is 12,000, which 4,001 three-byte CJK characters (12,003
        // bytes) exceed.
        require(text.toByteArray().size <= minOf(12_000, config.optInt("maxTextBytes"))) { "这条消息过长，暂时无法翻译" }
        // consentVersion carries the config's aiConsentVersion, while translationConsentVersion
        // carries the local constant.
        return obj(
            "requestId" to requestId,
            "action" to "translate",
            "tier" to "basic",
            "consentVersion" to str(config, "aiConsentVersion"),
            "messages" to json(listOf(obj("role" to "user", "text" to text))),
            "images" to JSONArray(),
            "experienceVersion" to ChatTranslationPolicy.experience,
            "translationTargetLanguage" to language,
            "translationConsentVersion" to ChatTranslationPolicy.consent,
            "temporaryAIRequest" to true,
        )
    }
}
