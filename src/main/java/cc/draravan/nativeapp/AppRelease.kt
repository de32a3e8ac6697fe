/*
 * Turns an update manifest JSON into an AppRelease. It returns null when the version is not newer
 * than the installed one or needs a higher SDK, and throws when a field is untrusted or malformed.
 */
package cc.draravan.nativeapp

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

data class AppRelease(
    val version: Long,
    val name: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val notes: String,
) {
    companion object {
        fun parse(json: JSONObject, base: String, packageName: String, installed: Long, sdk: Int): AppRelease? {
            require(json.getString("packageName") == packageName) { "更新包不属于本应用" }
            val version = json.getLong("versionCode")
            if (version <= installed || json.getInt("minSdk") > sdk) return null
            val url = json.getString("url").toHttpUrl()
            val trusted = base.toHttpUrl()
            // The download URL must use https with the same host and port as base, with no user
            // info and no fragment. For example, an http URL on the same host is rejected.
            require(url.scheme == "https" && url.host == trusted.host && url.port == trusted.port &&
                url.username.isEmpty() && url.password.isEmpty() && url.fragment == null) { "更新下载地址不受信任" }
            val sha = json.getString("sha256").lowercase()
            require(Regex("[a-f0-9]{64}").matches(sha)) { "更新校验值无效" }
            val bytes = json.getLong("bytes")
            require(bytes in 1..536_870_912) { "更新包大小无效" }
            return AppRelease(
                version,
                json.getString("versionName").take(80),
                url.toString(),
                sha,
                bytes,
                json.optString("notes").take(2000),
            )
        }
    }
}
