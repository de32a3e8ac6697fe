/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the package into the
 * cache, verifies it and hands it to the system installer. AppUpdates exposes one AppUpdateState
 * flow, and check, download, cancel, dismiss and install each replace or copy it as they run. The
 * task and call fields hold the running coroutine and its HTTP request, so cancel can stop both.
 * Install does nothing until a download has set ready, and it verifies the file on disk again
 * before starting the installer.
 */
package cc.draravan.nativeapp

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.draravan.nativeapp.data.PrivateStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * A 404 or 204 status throws UpdateManifestUnavailableException, so the caller can report "no
 * manifest". Any other non-success status fails the check with an IllegalStateException. The body
 * is read in 4 KiB chunks and the read stops on the chunk that pushes the total past 65,536 bytes;
 * a 70,000-byte body fails there. Whatever AppRelease.parse returns, including null, is passed
 * back unchanged.
 */
@Throws(UpdateManifestUnavailableException::class, IOException::class, JSONException::class)
internal fun readUpdateManifest(
    response: Response,
    base: String,
    packageName: String,
    installed: Long,
    sdk: Int
): AppRelease? {
    if (response.code == 404 || response.code == 204) throw UpdateManifestUnavailableException()
    check(response.isSuccessful) { "暂时无法检查更新，请稍后重试" }
    val body = requireNotNull(response.body).byteStream().use { input ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The manifest is capped at 64 KiB.
            require(output.size() + read <= 65_536) { "更新信息过大" }
            output.write(chunk, 0, read)
        }
        // The String constructor decodes with the platform default charset, which is UTF-8 on
        // Android.
        String(output.toByteArray())
    }
    return AppRelease.parse(JSONObject(body), base, packageName, installed, sdk)
}

/**
 * Automatic checks fail silently: this returns null and the caller leaves the state as it was.
 * Manual checks get a visible state. Its message separates an unavailable manifest (404/204) from
 * every other error, such as network, JSON or size failures.
 */
internal fun failedUpdateCheck(manual: Boolean, error: Exception): AppUpdateState? = if (manual) {
    AppUpdateState(
        visible = true,
        message = if (error is UpdateManifestUnavailableException)
            "暂时无法检查更新，请稍后重试"
        else "检查更新失败，请检查网络后重试"
    )
} else null

class AppUpdates(app: Application) : AndroidViewModel(app) {
    internal val state = MutableStateFlow(AppUpdateState())
    /**
     * Redirects are disabled, so a 3xx answer is not isSuccessful and fails the status checks. The
     * read timeout bounds each stall, while the 15-minute call timeout bounds a whole download.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
    /**
     * Version codes the user closed. Automatic checks stay quiet for them, but manual checks still
     * show them. The set lives only in memory.
     */
    private val dismissed = mutableSetOf<Long>()
    /**
     * Set when install sends the user to the unknown-sources settings screen. resumed consumes it
     * once.
     */
    private var waitingForPermission = false
    /**
     * elapsedRealtime of the last check that got past the guards; 0 means no check has run yet.
     */
    private var checkedAt = 0L
    private var task: Job? = null
    @Volatile private var call: Call? = null
    /**
     * Set after a verified download. cancel and consumeAutoInstall clear it.
     */
    var autoInstallRequested = false
        private set

    fun consumeAutoInstall() { autoInstallRequested = false }

    /**
     * When returning from the permission screen, this retries install if the permission is now
     * granted and shows a hint otherwise. It then always asks for an automatic check, which the
     * throttle may skip.
     */
    fun resumed(activity: MainActivity) {
        if (waitingForPermission) {
            waitingForPermission = false
            if (context.packageManager.canRequestPackageInstalls()) install(activity)
            else state.value = state.value.copy(message = "安装权限尚未开启，可稍后重试。聊天记录不受影响。")
        }
        check()
    }

    private fun installed(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from Android P; older releases only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * While a task is running or a package is ready, a manual call only re-shows the dialog.
     * Automatic calls are throttled to one per 5 minutes: a check at elapsed 600,000 ms blocks
     * another at 780,000 ms, because 180,000 is less than 300,000. Manual calls skip the throttle.
     */
    fun check(manual: Boolean = false) {
        if (task?.isActive == true || state.value.ready) {
            if (manual) state.value = state.value.copy(visible = true)
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (!manual && checkedAt != 0L && now - checkedAt < 5 * 60_000) return
        // The timestamp is stored before the request, so failed checks also count toward the
        // throttle.
        checkedAt = now
        // A manual check replaces the whole state, dropping any earlier release or message.
        if (manual) state.value = AppUpdateState(visible = true, busy = true, message = "正在检查更新…")
        task = viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    // The "updates" setting points the check at another host, as "server" does the API.
                    val base = PrivateStore(context).get("updates") ?: "https://updates.example"
                    val request = Request.Builder()
                        .url("$base/downloads/android-updates/${context.packageName}/latest.json")
                        .header("Cache-Control", "no-cache")
                        .build()
                    val newCall = client.newCall(request)
                    call = newCall
                    // execute blocks this IO thread, and use closes the response even when parsing
                    // throws.
                    newCall.execute().use { readUpdateManifest(it, base, context.packageName, installed(), Build.VERSION.SDK_INT) }
                }
                // Both branches replace the state entirely. A dismissed version is shown again
                // only when the check is manual.
                if (release != null && (manual || release.version !in dismissed))
                    state.value = AppUpdateState(visible = true, release = release)
                else if (manual) state.value = AppUpdateState(visible = true, message = "当前已是可用的最新版本")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled and no failure
                // message is shown.
                if (e is CancellationException) throw e
                failedUpdateCheck(manual, e)?.let { state.value = it }
            } finally {
                // Only the task that is still current may drop the shared call reference.
                if (task === coroutineContext[Job]) call = null
            }
        }
    }

    /**
     * Records the shown version, so later automatic checks skip it until the view model is
     * recreated.
     */
    fun dismiss() {
        state.value.release?.let { dismissed += it.version }
        state.value = state.value.copy(visible = false)
    }

    /**
     * Cancelling the call makes a blocking execute or read throw. ensureActive in the download
     * loop only notices cancellation between reads.
     */
    fun cancel() {
        autoInstallRequested = false
        task?.cancel()
        call?.cancel()
        state.value = state.value.copy(busy = false, progress = null, message = "下载已取消，可重新下载")
    }

    /**
     * Streams the release into download.part, checks its size, verifies it and renames it to
     * verified.apk. The inner finally deletes the part file, which after a successful rename no
     * longer exists. Only one task runs at a time.
     */
    fun download() {
        val release = state.value.release ?: return
        if (task?.isActive == true) return
        state.value = state.value.copy(busy = true, progress = 0f, message = "正在下载…")
        task = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val part = File(directory, "download.part")
                    try {
                        val request = Request.Builder().url(release.url).build()
                        val newCall = client.newCall(request)
                        call = newCall
                        newCall.execute().use { response ->
                            check(response.isSuccessful) { "下载失败，请重试" }
                            val body = requireNotNull(response.body)
                            // A content length of -1 means the size is unknown, for example with
                            // chunked transfer. That case is allowed and the loop below counts the
                            // bytes instead.
                            check(body.contentLength() == -1L || body.contentLength() == release.bytes) { "下载包大小不匹配" }
                            val total = body.byteStream().use { input ->
                                part.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var total = 0L
                                    var lastProgressAt = 0L
                                    while (true) {
                                        ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        total += read
                                        // Stops at the first chunk that crosses the size the
                                        // manifest declared.
                                        check(total <= release.bytes) { "下载包超过预期大小" }
                                        output.write(buffer, 0, read)
                                        val now = SystemClock.elapsedRealtime()
                                        // Progress is published at most every 100 ms. With
                                        // release.bytes 10,000,000 and 2,500,000 bytes read, it
                                        // reports 0.25.
                                        if (now - lastProgressAt >= 100) {
                                            lastProgressAt = now
                                            state.value = state.value.copy(progress = (total.toFloat() / release.bytes))
                                        }
                                    }
                                    total
                                }
                            }
                            // Catches a body that ends early.
                            check(total == release.bytes) { "下载不完整，请重试" }
                        }
                        verify(part, release)
                        // Any earlier verified package is removed first, so a failed rename leaves
                        // no verified.apk behind.
                        apk.delete()
                        check(part.renameTo(apk)) { "无法保存更新包，请重试" }
                    } finally {
                        part.delete()
                    }
                }
                autoInstallRequested = true
                state.value = state.value.copy(busy = false, progress = 1f, ready = true, message = "下载并验证完成。覆盖安装将保留本机聊天记录。")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Failures clear ready. For the checks in this file, the message is the Chinese
                // text passed to check.
                state.value = state.value.copy(busy = false, progress = null, ready = false, message = e.message ?: "下载失败，请重试")
            } finally {
                if (task === coroutineContext[Job]) call = null
            }
        }
    }

    /**
     * Each step throws IllegalStateException with its own message. The checks run in order: exact
     * size, then the lowercase hex SHA-256 compared with the manifest, then that the archive
     * parses, that its package name matches, and that its version equals the manifest's and is
     * above the installed one. Last, its signing set must equal the installed app's. A digest byte
     * 0x0a becomes "0a".
     */
    internal fun verify(file: File, release: AppRelease) {
        check(file.length() == release.bytes) { "更新文件大小不匹配" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val size = input.read(buffer); if (size < 0) break; digest.update(buffer, 0, size) } }
        check(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) { "更新文件校验失败，请重新下载" }
        @Suppress("DEPRECATION")
        val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)) { "更新包无法识别" }
        @Suppress("DEPRECATION")
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        check(archive.packageName == context.packageName && archiveVersion == release.version && archiveVersion > installed()) { "更新包名称或版本不匹配" }
        @Suppress("DEPRECATION")
        fun signatures(info: PackageInfo): Set<String> =
            info.signatures?.mapTo(mutableSetOf()) { it.toCharsString() }.orEmpty()
        val archiveSigners = signatures(archive)
        val currentSigners = signatures(current)
        // The non-empty requirement stops two packages that report no signatures from matching
        // each other.
        check(archiveSigners.isNotEmpty() && archiveSigners == currentSigners) { "更新包签名不匹配，已阻止安装" }
    }

    /**
     * This does nothing unless a download is ready and no task is running. It waits while an audio
     * session is active. Without install permission, it opens the system settings and relies on
     * resumed to continue.
     */
    fun install(activity: MainActivity) {
        if (!state.value.ready || task?.isActive == true) return
        if (AudioSessionService.hasActiveSession()) {
            state.value = state.value.copy(message = "请先结束通话或会议，再安装更新")
            return
        }
        if (!context.packageManager.canRequestPackageInstalls()) {
            waitingForPermission = true
            state.value = state.value.copy(message = "请允许 ChatApp 安装应用，返回后继续覆盖安装。")
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")))
            }.onFailure { state.value = state.value.copy(message = "请在系统设置中允许 ChatApp 安装应用，然后返回点击安装") }
            return
        }
        task = viewModelScope.launch {
            try {
                // The file sits in the cache between download and install, so it is checked again
                // just before it is handed out.
                withContext(Dispatchers.IO) { verify(apk, requireNotNull(state.value.release)) }
                // The authority is the package name plus ".updates", and the FileProvider must be
                // declared under that name.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Setting clipData with the URI lets FLAG_GRANT_READ_URI_PERMISSION reach the
                // installer activity.
                intent.clipData = ClipData.newRawUri("ChatApp 更新", uri)
                activity.startActivity(intent)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                state.value = state.value.copy(message = "无法启动安装，请重试：${e.message}")
            }
        }
    }

    private val context: Application get() = getApplication()
    /**
     * Each access recreates the directory if it is missing.
     */
    private val directory get() = File(context.cacheDir, "app-updates").apply { mkdirs() }
    private val apk get() = File(directory, "verified.apk")
    /**
     * Cancelling the call unblocks any IO thread still reading; viewModelScope cancels the
     * coroutines itself.
     */
    override fun onCleared() { call?.cancel(); super.onCleared() }
}
