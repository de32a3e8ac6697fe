/*
 * Builds a DraravanApi for incoming-call checks whose client never follows redirects or retries
 * failed connections, and caps every request at one deadline.
 */
package cc.draravan.nativeapp

import cc.draravan.nativeapp.data.DraravanApi
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

fun incomingCallApi(baseUrl: String, budgetMillis: Long = 6_500L): DraravanApi {
    // The budget must be 1 to 6500 ms; the deadline is fixed now, so later calls get only the
    // remaining time.
    require(budgetMillis in 1..6_500L)
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis)
    // Every call made through this client shares the same absolute deadline.
    val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .eventListener(object : EventListener() {
            override fun callStart(call: Call) { call.timeout().deadlineNanoTime(deadline) }
        }).build()
    return DraravanApi(baseUrl, client)
}
