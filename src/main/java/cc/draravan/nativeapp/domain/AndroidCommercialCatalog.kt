/*
 * Fixed pricing and participant limits for the Blue plan, plus checks that read a membership JSON
 * object to decide the meeting cap and translation access.
 */
package cc.draravan.nativeapp.domain

import java.math.BigDecimal

import org.json.JSONObject

object AndroidCommercialCatalog {
    const val BLUE_SKU = "android_blue_monthly"
    const val priceCurrency = "USD"
    val bluePriceUsd: BigDecimal = BigDecimal("20.00")
    const val freeMeetingParticipantLimit = 6
    const val blueMeetingParticipantLimit = 20
    const val meetingCapacityIncludesHost = true
    const val participantPaymentRequired = false

    const val androidCheckoutAvailable = false
    const val desktopProfessionalUrl =
        "https://messenger.example/desktop?workspace=services&section=membership"

    /**
     * Only a boolean true at plans.blue.active counts; a missing key or a string such as "true"
     * gives false.
     */
    fun hasBlueMembership(membership: JSONObject): Boolean =
        membership.optJSONObject("plans")?.optJSONObject("blue")?.opt("active") == true

    /**
     * Blue members get 20 and everyone else gets 6.
     */
    fun meetingParticipantLimit(membership: JSONObject): Int =
        if (hasBlueMembership(membership)) blueMeetingParticipantLimit
        else freeMeetingParticipantLimit

    /** Translation is offered only in private chats and only with Blue membership. */
    fun canTranslatePrivateChat(membership: JSONObject, isGroup: Boolean): Boolean =
        !isGroup && hasBlueMembership(membership)
}
