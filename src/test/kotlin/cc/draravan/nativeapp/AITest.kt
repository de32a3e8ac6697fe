package cc.draravan.nativeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import cc.draravan.nativeapp.data.obj
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen, so that the answers' list between the composer and the controls has room.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class AITest {
    private val app = AppHarness()
    private val alice = app.account("alice").apply { profileSetupRequired = false }
    private val consent = "draravan-ai-2026-10-21"
    // Alice through the API, to read what the server holds.
    private val api = Peer(app, alice)

    @After
    fun stop() = app.stop()

    private fun textQuota() = api.request("/api/ai/config").getJSONObject("quota").getInt("text")

    @Suppress("UNUSED_PARAMETER")
    private fun open(consented: Boolean = true, session: String = app.signIn(alice)): MainActivity {
        if (consented) app.vault.put("aiConsent.${alice.id}", consent)
        return app.launch().also {
            Screen.waitFor(it, "动态")
            Screen.click(it, "AI")
            Screen.waitFor(it, "输入问题")
        }
    }

    private fun ask(activity: MainActivity, question: String) {
        Screen.type(activity, "输入问题", question)
        Screen.click(activity, "发送")
    }

    /** Flips the switch or box beside [label]: the nearest one under the same parent. */
    private fun toggle(activity: MainActivity, label: String) {
        val text = Screen.find(activity, label)
        val siblings = text.parent!!.children
        val at = siblings.indexOfFirst { it.id == text.id }
        siblings.filter { SemanticsProperties.ToggleableState in it.config }.minBy { kotlin.math.abs(siblings.indexOf(it) - at) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen.settle()
    }

    @Test
    fun noJobWithoutConsentThenTheAnswerIsStreamed() {
        val activity = open(consented = false)
        ask(activity, "天空为什么是蓝的")
        Screen.waitFor(activity, "启用 AI 前，请确认")
        Screen.click(activity, "取消")
        assertEquals(50, textQuota())
        Screen.click(activity, "发送")
        Screen.click(activity, "同意并启用")
        Screen.waitFor(activity, "你说的是：「天空为什么是蓝的」")
        assertEquals(49, textQuota())
    }

    @Test
    fun aJobIsCancelled() {
        val activity = open()
        Screen.click(activity, "图片")
        ask(activity, "一只猫")
        Screen.waitFor(activity, "正在回答…")
        Screen.click(activity, "取消任务")
        // The image job is polled every two seconds.
        elapse(2_000)
        Screen.click(activity, "AI 任务记录")
        Screen.waitFor(activity, "cancelled")
        assertFalse(Screen.texts(activity).any { "已按「一只猫」生成" in it })
    }

    @Test
    fun recoveringAPendingRequestResendsTheSameRequest() {
        // The first attempt reached the server, but its reply was lost: the request is still pending here.
        val requestId = "android-ai-0f6b7a52-3c1d-4e8f-9a0b-1c2d3e4f5a6b"
        val body = obj("requestId" to requestId, "action" to "chat", "tier" to "basic", "consentVersion" to consent,
            "messages" to JSONArray(listOf(obj("role" to "user", "text" to "明天会下雨吗"))), "images" to JSONArray())
        app.vault.put("aiPending.${alice.id}", obj("requestId" to requestId, "action" to "chat", "prompt" to "明天会下雨吗", "image" to "", "tier" to "basic", "body" to body).toString())
        val session = app.signIn(alice)
        kotlinx.coroutines.runBlocking { api.api.request("/api/ai/jobs", session, "POST", body, requestId) }
        val activity = open(session = session)
        Screen.click(activity, "恢复未确认请求")
        Screen.waitFor(activity, "你说的是：「明天会下雨吗」")
        // The server answered the same request again: only one job was charged.
        assertEquals(49, textQuota())
        assertFalse("恢复未确认请求" in Screen.texts(activity))
    }

    @Test
    fun aTemporaryConversationIsDiscardedOnLeavingTheTab() {
        val activity = open()
        toggle(activity, "临时对话")
        ask(activity, "只问一次")
        Screen.waitFor(activity, "你说的是：「只问一次」")
        Screen.click(activity, "我")
        Screen.click(activity, "AI")
        Screen.waitFor(activity, "有什么想问的？")
        assertFalse(Screen.texts(activity).any { "只问一次" in it })
        // The usage panel of a free account says the advanced tier is not available.
        Screen.click(activity, "高效模式")
        Screen.waitFor(activity, "高级体验：不可用")
    }

    @Test
    fun thePersonalAssistantsMemorySwitchTakesAMemory() {
        val activity = open()
        Screen.click(activity, "我的 AI 助手")
        Screen.waitFor(activity, "同意保存这些资料用于 AI 个性化")
        Screen.type(activity, "称呼", "小艾")
        toggle(activity, "同意保存这些资料用于 AI 个性化")
        Screen.click(activity, "保存资料")
        // Memory can be switched on once the profile is saved.
        repeat(100) { if (api.request("/api/ai/personalization").getString("onboarding") != "completed") Screen.settle(1) }
        Screen.settle()
        toggle(activity, "使用我明确保存的记忆")
        repeat(100) { if (!api.request("/api/ai/personalization").getBoolean("memoryEnabled")) Screen.settle(1) }
        Screen.type(activity, "希望 AI 记住的内容", "我喜欢喝茶")
        Screen.click(activity, "保存记忆")
        repeat(100) { if (Screen.enabled(activity, "保存记忆")) Screen.settle(1) }
        val saved = api.request("/api/ai/personalization")
        assertTrue(saved.getBoolean("memoryEnabled"))
        assertEquals("我喜欢喝茶", saved.getJSONArray("memories").getJSONObject(0).getString("text"))
    }
}
