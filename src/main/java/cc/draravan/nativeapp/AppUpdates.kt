package cc.draravan.nativeapp

import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

@Throws(UpdateManifestUnavailableException::class, IOException::class, JSONException::class)
internal fun readUpdateManifest(
    response: Response,
    base: String,
    packageName: String,
    installed: Long,
    sdk: Int
): AppRelease {
    // 404 and 204 mean no manifest is published, which is reported differently from a network
    // failure.
    val unavailable = response.code == 404 || response.code == 204
    if (unavailable) throw UpdateManifestUnavailableException()
    check(response.isSuccessful) { "暂时无法检查更新，请稍后重试" }
    val body = requireNotNull(response.body).byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The manifest is capped at 64 KiB.
            require(output.size() + read <= 65_536) { "更新信息过大" }
            // The size check runs before writing, so exactly 65,536 bytes pass and one more byte
            // fails.
            output.write(chunk, 0, read)
        }
        String(output.toByteArray())
    }
    return AppRelease.parse(JSONObject(body), base, packageName, installed, sdk)
}

/**
 * Automatic checks fail silently by returning null; only manual checks show a dialog.
 */
internal fun failedUpdateCheck(manual: Boolean, error: Exception): AppUpdateState? = if (manual) {
    AppUpdateState(
        visible = true,
        message = if (error is UpdateManifestUnavailableException)
            "暂时无法检查更新，请稍后重试"
        else "检查更新失败，请检查网络后重试"
    )
} else null
