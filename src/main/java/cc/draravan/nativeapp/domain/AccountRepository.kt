/*
 * Wraps the account, security, closure, notification and avatar endpoints as authenticated calls,
 * and each one passes the token given at construction to api.request. Ids placed in a path go
 * through segment, which URL-encodes them and rejects blank, control-character or
 * over-200-character values. Some results are passed through map or list with a key such as
 * "account". The others return the response object unchanged.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.list
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import org.json.JSONObject

class AccountRepository(private val api: DraravanApi, private val token: String) {
  /**
   * The uid is trimmed before encoding, so surrounding spaces are dropped, and a whitespace-only
   * uid fails segment's require.
   */
  suspend fun lookup(uid: String): JSONObject =
    api.request("/api/accounts/lookup/${segment(uid.trim())}", token).map("account")

  suspend fun blocks(): List<JSONObject> = api.request("/api/accounts/blocks", token).list("blocks")
  /**
   * Here the uid goes in the body, so segment's checks do not apply to it.
   */
  suspend fun block(uid: String): JSONObject =
    api.request("/api/accounts/blocks", token, method = "POST", body = obj("uid" to uid))

  /**
   * This uid is not trimmed, so any spaces are encoded as %20 in the path.
   */
  suspend fun unblock(uid: String): JSONObject =
    api.request("/api/accounts/blocks/${segment(uid)}", token, method = "DELETE")

  suspend fun preferences(enabled: Boolean): JSONObject =
    api.request(
      "/api/accounts/preferences",
      token,
      method = "PATCH",
      body = obj("chatReadReceiptsEnabled" to enabled),
    )

  suspend fun security(): JSONObject = api.request("/api/accounts/security", token).map("security")
  suspend fun password(current: String, next: String): JSONObject =
    api.request(
      "/api/accounts/password",
      token,
      method = "POST",
      body = obj("currentPassword" to current, "newPassword" to next),
    )

  suspend fun totpSetup(password: String): JSONObject =
    api.request(
      "/api/accounts/totp/setup",
      token,
      method = "POST",
      body = obj("currentPassword" to password),
    )

  suspend fun totpConfirm(code: String): JSONObject =
    api.request("/api/accounts/totp/confirm", token, method = "POST", body = obj("code" to code))

  suspend fun totpDisable(password: String, code: String): JSONObject =
    api.request(
      "/api/accounts/totp/disable",
      token,
      method = "POST",
      body = obj("currentPassword" to password, "code" to code),
    )

  /**
   * GET, POST and DELETE on this one path read, request and cancel closure.
   */
  suspend fun closure(): JSONObject = api.request("/api/accounts/closure", token)
  suspend fun requestClosure(password: String, phrase: String): JSONObject =
    api.request(
      "/api/accounts/closure",
      token,
      method = "POST",
      body = obj("currentPassword" to password, "confirmationPhrase" to phrase),
    )

  suspend fun cancelClosure(): JSONObject =
    api.request("/api/accounts/closure", token, method = "DELETE")

  suspend fun notificationPreferences(): JSONObject =
    api.request("/api/notifications/preferences", token).map("preferences")

  /**
   * The caller's object is sent unchanged as the PATCH body.
   */
  suspend fun notificationPreferences(value: JSONObject): JSONObject =
    api.request("/api/notifications/preferences", token, method = "PATCH", body = value)
      .map("preferences")

  suspend fun groupNotificationPreferences(): JSONObject =
    api.request("/api/notifications/group-preferences", token)

  /**
   * Mutes or unmutes one group, named by groupId in the body rather than in the path.
   */
  suspend fun groupNotificationPreferences(groupId: String, muted: Boolean): JSONObject =
    api.request(
      "/api/notifications/group-preferences",
      token,
      method = "PATCH",
      body = obj("groupId" to groupId, "muted" to muted),
    )

  suspend fun nft(): JSONObject = api.request("/api/ecosystem/nft-avatars", token)
}
