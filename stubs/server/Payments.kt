/*
 * Part of the backend replacement for tests and the start command (see BackendServer.kt): a billing
 * stand-in. No payment network is connected, so nothing is ever paid: the ledger holds no credits,
 * the deposit scanner never ran (so deposits are refused as stale and no order exists), no NFT
 * avatar is owned, and membership stays inactive unless a test sets `Account.blueActive` itself.
 */
package cc.draravan.stub

import org.json.JSONArray

internal fun payments(server: BackendServer) {
    server.route("GET", "/api/accounts/ledger") { request ->
        request.account()
        obj("balanceAtomic" to "0", "decimals" to 6, "currency" to "USDT", "entries" to JSONArray())
    }

    server.route("GET", "/api/accounts/deposit") { request ->
        request.account()
        obj(
            "deposit" to obj("available" to false, "paymentAvailable" to false, "automaticCreditRequired" to true, "automaticCreditReady" to false, "decimals" to 6),
            "orders" to JSONArray(),
        )
    }

    server.route("POST", "/api/accounts/deposit") { request ->
        request.account()
        val amount = request.json.text("amountAtomic")
        if (!Regex("[1-9][0-9]{0,30}").matches(amount) || !request.json.text("clientReference").startsWith("android-deposit-")) throw Failure(400, "invalid_deposit", "充值金额无效")
        throw Failure(503, "deposit_scanner_stale")
    }

    server.route("GET", "/api/ecosystem/nft-avatars") { request ->
        request.account()
        obj("available" to false, "items" to JSONArray(), "owned" to JSONArray())
    }
}
