/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): product
 * features, notification settings, push device registration and the app-update manifest with the
 * releases published through `BackendServer.publishRelease`. There is no push provider (Firebase)
 * here, so the notification config says so and the app keeps to foreground polling.
 */
package cc.draravan.stub

import java.time.Instant
import org.json.JSONObject

internal class Release(val packageName: String, val versionCode: Long, val versionName: String, val minSdk: Int, val apk: ByteArray, val notes: String)

internal fun config(server: BackendServer) {
    val pushDevices = mutableMapOf<String, JSONObject>() // installation id -> registration
    val preferences = mutableMapOf<String, JSONObject>() // account id -> notification preferences
    val mutedGroups = mutableMapOf<String, MutableSet<String>>() // account id -> group ids

    server.route("GET", "/api/product/config") {
        obj("features" to JSONObject(server.features.mapValues { it.value }))
    }

    server.route("GET", "/api/notifications/config") {
        obj("providers" to obj("fcm" to obj("available" to false)), "androidIncomingCallRegistrationAvailable" to false)
    }

    server.route("POST", "/api/notifications/devices") { request ->
        val account = request.account()
        val body = request.json
        if (body.text("platform") != "android" || body.text("installationId").isBlank() || body.text("token").isBlank()) throw Failure(400, "invalid_device", "推送设备无效")
        pushDevices[body.text("installationId")] = JSONObject(body.toString()).put("accountId", account.id).put("registeredAt", Instant.now().toString())
        obj("registered" to true)
    }

    fun current(account: Account) = preferences.getOrPut(account.id) { obj("enabled" to true, "messages" to true, "calls" to true, "previews" to true) }

    server.route("GET", "/api/notifications/preferences") { obj("preferences" to current(it.account())) }

    server.route("PATCH", "/api/notifications/preferences") { request ->
        val stored = current(request.account())
        for (key in stored.keys().asSequence().toList()) {
            if (request.json.has(key)) stored.put(key, request.json.optBoolean(key, stored.getBoolean(key)))
        }
        obj("preferences" to stored)
    }

    server.route("GET", "/api/notifications/group-preferences") { request ->
        obj("mutedGroupIds" to array(mutedGroups[request.account().id].orEmpty()))
    }

    server.route("PATCH", "/api/notifications/group-preferences") { request ->
        val account = request.account()
        val id = request.json.text("groupId").lowercase()
        if (server.groups.none { it.id == id && server.addresses(account).any { address -> address in it.members } }) throw Failure(404, "group_not_found", "群组不存在")
        val muted = mutedGroups.getOrPut(account.id) { linkedSetOf() }
        if (request.json.optBoolean("muted")) muted += id else muted -= id
        obj("mutedGroupIds" to array(muted))
    }

    // The app-update manifest of the newest release of a package, and its APK.
    server.route("GET", "/downloads/android-updates/{packageName}/latest.json") { request ->
        val release = server.releases.filter { it.packageName == request.params["packageName"] }.maxByOrNull { it.versionCode }
            ?: return@route Reply(404, bytes = obj("error" to "not_found").toString().toByteArray())
        obj(
            "packageName" to release.packageName, "versionCode" to release.versionCode, "versionName" to release.versionName,
            "minSdk" to release.minSdk, "url" to "${server.url}/downloads/android-updates/${release.packageName}/${release.versionCode}.apk",
            "sha256" to sha256(release.apk), "bytes" to release.apk.size, "notes" to release.notes,
        )
    }

    server.route("GET", "/downloads/android-updates/{packageName}/{file}") { request ->
        server.releases.firstOrNull { it.packageName == request.params["packageName"] && "${it.versionCode}.apk" == request.params["file"] }?.apk
            ?: throw Failure(404, "not_found")
    }
}
