/*
 * Shows a dialog where the user edits an AI personalization profile and manages saved memories,
 * with all state held by the server and reloaded after each call. AIPersonalAssistantView keeps
 * local Compose state for the form fields and the latest server snapshot. Every network call goes
 * through its inner run helper, which allows one request at a time and copies each accepted
 * response back into the fields. Writes add the body built by mutation. AIChoice is the dropdown
 * used for tone and length, and aiAssistantError turns a failure into the message shown in the
 * dialog.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cc.draravan.nativeapp.AppModel
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.data.str
import cc.draravan.nativeapp.domain.segment

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads personalization when first composed; until a load succeeds, only the notice, progress bar,
 * error text and a reload button are shown.
 */
@Composable
fun AIPersonalAssistantView(model: AppModel, capability: JSONObject, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Consent version the server must report before personalization is shown
    val version = "draravan-personal-ai-2026-10-21"
    val snapshot = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val language = remember { mutableStateOf("") }
    val tone = remember { mutableStateOf("natural") }
    val length = remember { mutableStateOf("adaptive") }
    val interests = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val memoryText = remember { mutableStateOf("") }
    val editingMemory = remember { mutableStateOf<String?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    // Sends one personalization request and treats its response as the new full state. onSuccess
    // runs only after the response is accepted and copied into the fields.
    fun run(path: String, method: String, payload: JSONObject? = null, onSuccess: () -> Unit = {}) {
        // Calls made while a request is in flight are dropped, not queued.
        if (busy.value) return
        busy.value = true; error.value = ""
        scope.launch { runCatching {
            val next = model.personalAIRequest(path, method, payload)
            // An unavailable service or a different consent version counts as a failure, so
            // snapshot and the fields keep their previous values.
            if (!next.optBoolean("available") || str(next, "consentVersion") != version) {
                throw IllegalStateException("个人助手服务尚未开放")
            }
            // Every accepted response, including replies to PUT, POST, PATCH and DELETE,
            // overwrites the name, language, tone, length and interests fields, so unsaved edits
            // there are replaced.
            snapshot.value = next
            val profile = map(next, "profile")
            name.value = str(profile, "preferredName")
            language.value = str(profile, "language")
            tone.value = str(profile, "tone", "natural")
            length.value = str(profile, "responseLength", "adaptive")
            val saved = profile.optJSONArray("interests")
            // Joins with a full-width comma, which the split in the save handler accepts, so the
            // list survives a round trip: ["a","b"] becomes "a，b".
            interests.value = (0 until (saved?.length() ?: 0)).joinToString("，") { saved!!.optString(it) }
            onSuccess()
        }.onFailure { error.value = aiAssistantError(it) }
        // Runs after runCatching whether the request succeeded or failed, so the controls are
        // re-enabled either way.
        busy.value = false }
    }
    // Base body for every write: the revision of the last loaded snapshot (0 before any load) plus
    // the consent version.
    fun mutation(): JSONObject =
        obj("expectedRevision" to (snapshot.value?.optInt("revision") ?: 0), "consentVersion" to version)
    // Keyed on model, so the load repeats only if a different model is passed.
    LaunchedEffect(model) { run("/api/ai/personalization", "GET") }
    // Outside taps and back are ignored while a request is running.
    AlertDialog(onDismissRequest = { if (!busy.value) dismiss() }, title = { Text("个人助手") }, text = {
        Column(Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("资料和明确保存的记忆用于个性化 AI 回答，不会自动读取私人聊天、会议或通讯录。你可以随时关闭记忆或删除资料。")
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            val current = snapshot.value
            if (current != null) {
                OutlinedTextField(name.value, { name.value = it.take(40) }, label = { Text("称呼") }, enabled = !busy.value)
                OutlinedTextField(language.value, { language.value = it.take(32) }, label = { Text("回复语言") }, enabled = !busy.value)
                AIChoice("表达方式", tone.value, linkedMapOf("natural" to "自然", "warm" to "温和", "professional" to "专业"), !busy.value) { tone.value = it }
                AIChoice("回答长度", length.value, linkedMapOf("adaptive" to "自动", "concise" to "简短", "detailed" to "详细"), !busy.value) { length.value = it }
                OutlinedTextField(interests.value, { interests.value = it.take(400) }, label = { Text("感兴趣的话题（用逗号分隔）") }, enabled = !busy.value)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(consent.value, { consent.value = it }, enabled = !busy.value)
                    Text("同意保存这些资料用于 AI 个性化")
                }
                TextButton({
                    // Copies the stored profile through a string round trip, so fields not edited
                    // here are kept and the snapshot object is not mutated.
                    val nextProfile = JSONObject(map(current, "profile").toString())
                        .put("preferredName", name.value.trim())
                        .put("language", language.value.trim())
                        .put("tone", tone.value)
                        .put("responseLength", length.value)
                    // Accepts either comma type; "a, b，,c" gives ["a","b","c"]. Each topic is
                    // trimmed and cut to 40 characters, and at most five are kept.
                    val nextInterests = JSONArray(
                        interests.value.split(',', '，')
                            .map { it.trim().take(40) }
                            .filter { it.isNotBlank() }
                            .take(5)
                    )
                    // Sends back the current memoryEnabled value so that saving the profile does
                    // not change the memory setting.
                    run("/api/ai/personalization", "PUT", mutation()
                        .put("profile", nextProfile.put("interests", nextInterests))
                        .put("onboarding", "completed")
                        .put("memoryEnabled", current.optBoolean("memoryEnabled")))
                }, enabled = consent.value && !busy.value) { Text("保存资料") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("使用我明确保存的记忆", modifier = Modifier.weight(1f))
                    // The switch shows the snapshot value, so it moves only after the server
                    // replies. It stays disabled until onboarding is completed.
                    Switch(current.optBoolean("memoryEnabled"), { run("/api/ai/personalization", "PUT", mutation().put("memoryEnabled", it)) }, enabled = !busy.value && str(current, "onboarding") == "completed")
                }
                Text("关闭后不再用于新回答；已保存内容仍可查看和删除。临时对话不使用这些资料或记忆。", style = MaterialTheme.typography.bodySmall)
                val memories = current.optJSONArray("memories")
                for (index in 0 until (memories?.length() ?: 0)) {
                    val item = memories!!.getJSONObject(index)
                    Text(str(item, "text"))
                    Row(verticalAlignment = Alignment.Top) {
                        // Loads the memory into the shared text field, which switches the save
                        // button below from POST to PATCH for this id.
                        TextButton({ editingMemory.value = str(item, "id"); memoryText.value = str(item, "text") }, enabled = !busy.value) { Text("编辑") }
                        TextButton({ run("/api/ai/memories/${segment(str(item, "id"))}", "DELETE", mutation()) }, enabled = !busy.value) { Text("删除") }
                    }
                }
                OutlinedTextField(memoryText.value, {
                    // The server-given limit defaults to 300 and is clamped to 1..300: 1000 gives
                    // 300 and 0 gives 1.
                    memoryText.value = it.take(capability.optInt("maxMemoryCharacters", 300).coerceIn(1, 300))
                }, label = { Text(if (editingMemory.value == null) "希望 AI 记住的内容" else "编辑记忆") }, enabled = !busy.value)
                Text("只保存你在这里明确确认的内容，请勿输入密码或密钥。", style = MaterialTheme.typography.bodySmall)
                // Enabled only while memory is on and onboarding is done. A new memory also needs
                // the list to be below maxMemories (default 40), but edits are allowed at the
                // limit.
                TextButton({
                    val memoryId = editingMemory.value
                    // With no memory being edited, this posts to /api/ai/memories. With an id, it
                    // patches /api/ai/memories/ followed by the segmented id. The field is cleared
                    // and edit mode ends only on success, so the text stays after a failure.
                    run("/api/ai/memories${memoryId?.let { "/${segment(it)}" } ?: ""}", if (editingMemory.value == null) "POST" else "PATCH", mutation().put("text", memoryText.value.trim())) {
                        memoryText.value = ""; editingMemory.value = null
                    }
                }, enabled = !busy.value && memoryText.value.isNotBlank() && current.optBoolean("memoryEnabled") && str(current, "onboarding") == "completed" && (editingMemory.value != null || (memories?.length() ?: 0) < capability.optInt("maxMemories", 40))) { Text("保存记忆") }
                // Only opens the confirmation; nothing is deleted here.
                TextButton({ confirmClear.value = true }, enabled = !busy.value) { Text("清除所有记忆") }
            }
        }
    }, confirmButton = { TextButton(dismiss, enabled = !busy.value) { Text("关闭") } }, dismissButton = {
        if (snapshot.value == null) TextButton({ run("/api/ai/personalization", "GET") }, enabled = !busy.value) { Text("重新加载") }
    })
    // Confirming closes this dialog first, then deletes the whole personalization with the current
    // revision.
    if (confirmClear.value) AlertDialog({ confirmClear.value = false }, title = { Text("清除所有记忆？") }, text = { Text("将删除资料、偏好和全部记忆；稍后需要重新授权才能继续保存个性化内容。") }, confirmButton = {
        TextButton({ confirmClear.value = false; run("/api/ai/personalization", "DELETE", mutation()) }) { Text("清除", color = MaterialTheme.colorScheme.error) }
    }, dismissButton = { TextButton({ confirmClear.value = false }) { Text("取消") } })
}

/**
 * Button that shows the display label for value, or the raw value when it is not a key. It is
 * disabled when there are no choices, and picking an entry reports its key through select.
 */
@Composable
fun AIChoice(label: String, value: String, choices: Map<String, String>, enabled: Boolean = true, select: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton({ expanded.value = true }, enabled = enabled && choices.isNotEmpty()) { Text("$label：${choices[value] ?: value}") }
        DropdownMenu(expanded.value, { expanded.value = false }) {
            // Entries appear in map iteration order, which is insertion order for the linkedMapOf
            // maps passed above.
            for ((candidate, choiceLabel) in choices) {
                DropdownMenuItem(text = { Text(choiceLabel) }, onClick = { select(candidate); expanded.value = false })
            }
        }
    }
}

// The failure's own message, or a general one when it carries none.
private fun aiAssistantError(error: Throwable): String = error.message?.takeIf(String::isNotBlank) ?: "个人助手请求失败，请重试"
