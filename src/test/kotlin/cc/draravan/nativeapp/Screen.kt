package cc.draravan.nativeapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

// Reads a Compose window the way a person sees it: the texts on screen, through the semantics tree.
object Screen {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper while background work (network, disk) finishes. State written by a tap
     * is handed to composition, and every window is measured: lazy lists fill their rows only then.
     */
    fun settle(rounds: Int = 20) = repeat(rounds) {
        Snapshot.sendApplyNotifications()
        idle()
        WindowManagerGlobal.getInstance().windowViews.flatMap(::roots).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(50)
    }

    fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // Dialogs, sheets and menus are windows of their own.
        (listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews).distinct().flatMap(::roots)
            .forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }.filter { it.isNotBlank() }

    /** Lets the app work until `text` shows, for at most thirty seconds. */
    fun waitFor(activity: Activity, text: String): List<String> {
        repeat(600) {
            val shown = texts(activity)
            if (shown.any { text in it }) return shown
            settle(1)
        }
        error("\"$text\" never showed: ${texts(activity)}")
    }

    private fun SemanticsNode.label(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The node showing `text` (or with that test tag), the first match unless `index` says otherwise. */
    fun find(activity: Activity, text: String, index: Int = 0): SemanticsNode =
        nodes(activity).filter { text in it.label() || it.config.getOrNull(SemanticsProperties.TestTag) == text }
            .getOrNull(index) ?: error("no \"$text\" on screen: ${texts(activity)}")

    /** Taps what shows `text`: the node itself or the nearest clickable parent. */
    fun click(activity: Activity, text: String, index: Int = 0) {
        var node: SemanticsNode? = find(activity, text, index)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
        settle()
    }

    /** Whether what shows `text` can be tapped now. */
    fun enabled(activity: Activity, text: String): Boolean {
        var node: SemanticsNode? = find(activity, text)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node != null && SemanticsProperties.Disabled !in node.config
    }

    /** Ticks the first unticked box. */
    fun tick(activity: Activity) {
        nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the field with this test tag or label, replacing its text. */
    fun type(activity: Activity, field: String, value: String, index: Int = 0) {
        var node: SemanticsNode? = find(activity, field, index)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        if (node == null) node = nodes(activity).first { SemanticsActions.SetText in it.config && field in (it.parent?.label().orEmpty() + it.label()) }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}
