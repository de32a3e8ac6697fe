/*
 * Reads server JSON to decide whether deposits are offered, whether an order is still payable, and
 * which atomic amount to pay.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import java.time.Instant
import org.json.JSONObject

object DepositPolicy {
    // An explicit paymentAvailable flag overrides the derived availability.
    fun available(config: JSONObject): Boolean = if (config.has("paymentAvailable") && !config.isNull("paymentAvailable")) config.optBoolean("paymentAvailable") else config.optBoolean("available") && (!config.optBoolean("automaticCreditRequired") || config.optBoolean("automaticCreditReady"))

    /**
     * Needs awaiting_payment status, an address and a network, and expiresAt in the future; an
     * unparseable timestamp counts as expired.
     */
    fun canPay(order: JSONObject, now: Instant = Instant.now()): Boolean = order.str("status") == "awaiting_payment" && order.str("depositAddress").isNotBlank() && order.str("network").isNotBlank() && runCatching { Instant.parse(order.str("expiresAt")).isAfter(now) }.getOrDefault(false)

    /**
     * Falls back to amountAtomic when the exact amount is blank.
     */
    fun exactAmount(order: JSONObject): String = order.str("exactPaymentAmountAtomic").ifBlank { order.str("amountAtomic") }
}
