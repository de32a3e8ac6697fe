/*
 * Draws the chat translation UI in Compose: a settings dialog and an inline result view under a
 * message, both collecting the same ChatTranslationController state flow. The dialog asks the
 * controller to refresh once per controller. The user can then pick a target language offered by
 * the server config, give or withdraw consent, switch automatic translation, and translate one
 * message. The result view finds the message's entry by chatUiKey and hides it once the message
 * fingerprint no longer matches. Otherwise it shows a busy line, an error with retry, or the
 * translated text with a toggle.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.domain.ChatTranslationController
import cc.draravan.nativeapp.domain.ChatTranslationPolicy
import cc.draravan.nativeapp.domain.NativeMessage

@Composable
fun ChatTranslationSettings(
    controller: ChatTranslationController,
    message: NativeMessage?,
    dismiss: () -> Unit
) {
    val state by controller.state.collectAsState()
    // Seeded from state.authorized only on first composition, since remember has no key; later
    // changes in controller state do not reset the checkbox, so it shows the user's local choice.
    var authorized by remember { mutableStateOf(state.authorized) }
    var menu by remember { mutableStateOf(false) }
    // Runs when the dialog enters composition and again only if a different controller instance is
    // passed.
    LaunchedEffect(controller) { controller.refresh() }
    // When unsupported or when message is null, the confirm button becomes a plain close and the
    // dismiss button becomes a refresh that is disabled while checking.
    val supported = ChatTranslationPolicy.supported(state.config)
    // With a message and a supported config, confirm records authorization, starts translation and
    // closes. It is enabled only while the checkbox is ticked and no check is running.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (message == null || !supported) TextButton(onClick = dismiss, content = doneLabel)
            else TextButton(
                enabled = authorized && !state.checking,
                onClick = {
                    controller.authorize()
                    controller.translate(message)
                    dismiss()
                },
                content = translateMessageLabel
            )
        },
        dismissButton = {
            if (message == null || !supported) TextButton(onClick = controller::refresh, enabled = !state.checking, content = refreshServiceLabel)
            else TextButton(onClick = dismiss, content = translationCancelLabel)
        },
        title = chatTranslationTitle,
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (state.checking) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.notice.isNotBlank()) Text(state.notice)
                // Stops here for an unsupported config, so the progress bar and notice still show
                // but the language picker, disclosures and consent controls do not.
                if (!supported) return@Column
                Box {
                    TextButton(onClick = { menu = true }) {
                        // orEmpty leaves only the prefix when state.language is not a key of the
                        // languages map.
                        Text(
                            "翻译语言：" +
                                (ChatTranslationPolicy.languages[state.language].orEmpty())
                        )
                    }
                    DropdownMenu(menu, { menu = false }) {
                        // Only offer the languages the server lists as translation targets
                        val available = state.config.optJSONArray("targetLanguages")
                        // Keeps the map's own order and drops any code not found as an exact
                        // string in targetLanguages. With targetLanguages ["en","ja"] and map keys
                        // en, ja, ko, the menu lists en and ja. A missing array gives length 0 and
                        // an empty menu.
                        ChatTranslationPolicy.languages.filterKeys { code ->
                            (0 until (available?.length() ?: 0)).any {
                                available?.optString(it) == code
                            }
                        }.forEach { (code, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    controller.setLanguage(code)
                                    menu = false
                                }
                            )
                        }
                    }
                }
                // Fixed disclosure texts shown before consent; they come from no state.
                Text("只为你翻译，不替你发送。原文保持不变，可随时隐藏译文。")
                Text("所选文字会通过 DRARAVAN 发送给 OpenAI 翻译和安全检查，不发送其他聊天历史、图片、语音或个人记忆。云端翻译不属于聊天的端到端加密通道。")
                Text("本机译文退出聊天后清除；服务端临时保留任务结果最多 15 分钟，便于恢复。OpenAI 处理遵循其数据保留政策。")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        authorized,
                        { value ->
                            authorized = value
                            // Unticking withdraws consent at once. Ticking only changes the local
                            // flag; authorize is called later by the confirm button or the switch.
                            if (!value) controller.revokeAuthorization()
                        },
                        Modifier.testTag("chat-translation-consent")
                    )
                    Text("我同意将上述内容交给 AI 翻译")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("自动翻译可见的对方文字", Modifier.weight(1f))
                    Switch(
                        state.automatic,
                        {
                            // Authorization is recorded before the automatic flag changes. Because
                            // the switch is enabled only when ticked, this branch is always taken
                            // when the switch can fire.
                            if (authorized) controller.authorize()
                            controller.setAutomatic(it)
                        },
                        enabled = authorized
                    )
                }
                Text(
                    "自动翻译仅处理当前屏幕可见的对方文字消息，不扫描整段聊天。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable
fun ChatTranslationResultView(
    controller: ChatTranslationController,
    message: NativeMessage
) {
    val state by controller.state.collectAsState()
    // Renders nothing when the controller holds no entry for this message.
    val result = state.results[message.chatUiKey] ?: return
    // A result for an edited message is stale and not shown
    if (result.fingerprint != ChatTranslationPolicy.fingerprint(message)) return
    // Keyed on message, language and text, so a new translation or language change resets the view
    // to show the translation again.
    var originalOnly by remember(message.chatUiKey, state.language, result.text) {
        mutableStateOf(false)
    }
    Column(
        Modifier
            .widthIn(max = 300.dp)
            .padding(top = 6.dp)
            .testTag("chat-translation-result-${message.chatUiKey}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Order matters: busy wins over error, and error wins over showing text.
        when {
            result.busy -> Text("正在翻译…", style = MaterialTheme.typography.bodySmall)
            result.error.isNotBlank() -> {
                Text(
                    result.error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // Retries the same message straight through the controller, with no consent check
                // in this view.
                TextButton({ controller.translate(message) }, content = retryTranslationLabel)
            }
            else -> {
                // The header names the state's current language.
                Text(
                    "${ChatTranslationPolicy.languages[state.language]} · AI 翻译",
                    style = MaterialTheme.typography.labelSmall
                )
                // SelectionContainer lets the user select and copy the translation; hiding it
                // leaves the toggle button in place.
                if (!originalOnly) SelectionContainer {
                    Text(result.text, style = MaterialTheme.typography.bodyMedium)
                }
                TextButton(onClick = { originalOnly = !originalOnly }) {
                    Text(if (originalOnly) "显示译文" else "只看原文")
                }
            }
        }
    }
}

/**
 * Labels use a RowScope receiver to fit TextButton's content slot and are shared top-level values
 * rather than being rebuilt per call. The title at 192 has no receiver because AlertDialog's title
 * takes a plain composable.
 */
private val translateMessageLabel: @Composable RowScope.() -> Unit = { Text("翻译此消息") }

private val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

private val translationCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

private val refreshServiceLabel: @Composable RowScope.() -> Unit = { Text("刷新服务") }

private val chatTranslationTitle: @Composable () -> Unit = { Text("聊天翻译") }

private val retryTranslationLabel: @Composable RowScope.() -> Unit = { Text("重试翻译") }
