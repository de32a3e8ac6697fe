/*
 * Runs the reply and translation controllers against a local backend and cancels the first job
 * alice submits. The first attempt therefore ends in an error, and the retry must submit a new
 * job. The shared request lambda forwards alice's calls and counts her POSTs, and each test checks
 * that exactly two went out.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.obj
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation's AI reply and translation against the backend replacement, when a server job ends without an answer. */
@RunWith(RobolectricTestRunner::class)
class ChatAIJobsTest {
    private val server = BackendServer().start()
    private val alice = createAccount(server, "alice", "alice@test.example", "password1").apply { blueActive = true }
    private val token = server.locked { server.newSession(alice) }
    private val api = DraravanApi(server.url, OkHttpClient())
    private var submitted = 0
    private val message = NativeMessage("m1", "bob", "bob", false, obj("kind" to "text", "text" to "明天几点见？"), 1, "delivered", "2026-12-17T10:00:00Z")

    /** Alice's requests; the first job she submits is cancelled at once, as from another of her devices. */
    private val request: suspend (String, String, JSONObject?) -> JSONObject = { path, method, body ->
        api.request(path, token, method, body).also { reply ->
            if (method == "POST" && submitted++ == 0) api.request("/api/ai/jobs/${reply.getJSONObject("job").getString("id")}/cancel", token, "POST", obj())
        }
    }

    @After
    fun stop() = server.stop()

    /**
     * The new Job has no parent, so controllers launched into the scope are cancelled in finally,
     * pass or fail, instead of outliving the test. withTimeout fails any test that waits on state
     * for longer than 20 seconds.
     */
    private fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking {
        val scope = CoroutineScope(coroutineContext + Job())
        try { withTimeout(20_000) { scope.block() } } finally { scope.cancel() }
    }

    @Test
    fun aRetriedReplyAfterACancelledJobSubmitsANewOne() = run {
        val reply = ChatAIReplyController(this, request)
        reply.refresh()
        // Waits until the refreshed config reports the feature as available before generating.
        reply.state.first { it.config.optBoolean("available") }
        reply.generate(message, "七点", "", true)
        // The first job was cancelled right after its POST, so the reply ends with an error.
        assertNotEquals("", reply.state.first { !it.busy }.error)
        reply.generate(message, "七点", "", true)
        // The retry posts a second job, which this time completes with a result.
        assertEquals("七点", reply.state.first { !it.busy }.result)
        assertEquals(2, submitted)
    }

    @Test
    fun aRetriedTranslationAfterACancelledJobSubmitsANewOne() = run {
        val translation = ChatTranslationController(this, request)
        translation.refresh()
        translation.state.first { it.language.isNotEmpty() }
        translation.authorize()
        translation.setSources(listOf(message))
        translation.translate(message)
        // There is one message, so results holds one entry, and the cancelled first job leaves an
        // error in it.
        assertNotEquals("", translation.state.first { it.results.values.single().busy == false }.results.values.single().error)
        translation.translate(message)
        // The finished translation is the language in brackets followed by the original text.
        assertEquals("[${translation.state.value.language}] 明天几点见？", translation.state.first { it.results.values.single().busy == false }.results.values.single().text)
        assertEquals(2, submitted)
    }
}
