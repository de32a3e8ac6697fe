/*
 * Runs the email verification flow for sign-up and password recovery through the API client.
 * sendEmail asks the server for a code, and the companion's challenge turns the reply into an
 * EmailAuthState. register or reset then checks that state with proofValid against the entered
 * email and code before posting. Every local check uses require, so bad input throws
 * IllegalArgumentException with a user-facing message and no request is sent.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import java.time.Instant
import org.json.JSONObject

class AccountParityRepository(private val api: DraravanApi) {
  suspend fun configuration(): JSONObject =
    api.request("/api/accounts/registration-verification/config")

  /**
   * recovery picks the recovery send endpoint over the registration one, and both get the same
   * channel/target body.
   */
  suspend fun sendEmail(email: String, recovery: Boolean): JSONObject {
    require(validEmail(email)) { "请输入有效邮箱地址" }
    return api.request(
      if (recovery) "/api/accounts/recovery/email/send" else "/api/accounts/registration-verification/send",
      method = "POST",
      body = obj("channel" to "email", "target" to normalizeEmail(email)),
    )
  }

  suspend fun register(
    username: String,
    email: String,
    password: String,
    challenge: EmailAuthState,
    code: String,
    key: String,
  ): JSONObject {
    // The username is trimmed before the blank check and before sending, but the password is
    // measured and sent as typed, so spaces count toward the 8.
    require(username.trim().isNotBlank() && password.length >= 8) { "请填写用户名和至少8位密码" }
    // The challenge must carry a legal version, because the body always sends legalAccepted true
    // together with that version.
    require(challenge.legalVersion.isNotBlank() && challenge.proofValid(email, code)) {
      "验证码已过期或邮箱已修改，请重新获取"
    }
    // The same key is sent as registrationFingerprint and passed as the idempotency argument.
    return api.request(
      "/api/accounts/register/email",
      method = "POST",
      body = obj(
        "username" to username.trim(),
        "email" to normalizeEmail(email),
        "password" to password,
        "registrationFingerprint" to key,
        "verificationChallengeId" to challenge.challengeId,
        "verificationCode" to code,
        "legalAccepted" to true,
        "legalVersion" to challenge.legalVersion,
      ),
      idempotency = key,
    )
  }

  /**
   * The result is the response's reset field read with optBoolean, so it is false when that field
   * is absent.
   */
  suspend fun reset(email: String, code: String, password: String, challenge: EmailAuthState): Boolean {
    require(password.length >= 8) { "新密码至少8位" }
    require(challenge.proofValid(email, code)) { "验证码已过期或邮箱已修改，请重新获取" }
    return api.request(
      "/api/accounts/recovery/email/reset",
      method = "POST",
      body = obj(
        "email" to normalizeEmail(email),
        "verificationChallengeId" to challenge.challengeId,
        "verificationCode" to code,
        "newPassword" to password,
      ),
    ).optBoolean("reset")
  }

  /**
   * challenge is called with a sendEmail response, and its result is the state that register and
   * reset later check.
   */
  companion object {
    // Builds the challenge state from a send-code response; rejects malformed ids and expired challenges.
    fun challenge(
      previous: EmailAuthState,
      email: String,
      response: JSONObject,
      now: Long = System.currentTimeMillis(),
    ): EmailAuthState {
      val id = response.str("challengeId")
      // A missing or unparseable expiresAt becomes 0, which then fails the expires > now check
      // below.
      val expires = runCatching { Instant.parse(response.str("expiresAt")).toEpochMilli() }.getOrDefault(0L)
      // The id must be exactly 36 hex digits or hyphens, the length of a hyphenated UUID, and the
      // expiry must be later than now.
      require(id!!.matches(Regex("[a-fA-F0-9-]{36}")) && expires > now) { "验证码响应不完整，请重新获取" }
      // Server cooldown is clamped to 1..86400 seconds and defaults to 60; e.g. 90 gives
      // resendAt = now + 90,000 ms.
      val cooldown = response.optInt("resendAfterSeconds", 60).coerceIn(1, 86_400)
      // copy keeps the fields of previous that are not named here, such as legalVersion.
      return previous.copy(
        email = normalizeEmail(email),
        challengeId = id,
        expiresAt = expires,
        resendAt = now + cooldown * 1_000L,
        maskedTarget = response.str("maskedTarget"),
        message = "验证码已发送，请查看邮箱",
      )
    }
  }
}
