/*
 * Holds an invitation link and reports whether it is still valid, treating an unparseable expiry
 * as expired.
 */
package cc.draravan.nativeapp.domain

import java.time.Instant

data class MeetingInvitation(val url: String, val expiresAt: String, val maxUses: Int, val passcodeRequired: Boolean) { fun reusable(now: Instant = Instant.now()) = runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(false) }
