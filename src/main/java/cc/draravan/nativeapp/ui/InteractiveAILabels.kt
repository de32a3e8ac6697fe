/*
 * Supplies fixed text content for buttons and prompts on the interactive AI screens. Each label is
 * a composable lambda created once inside the object, so callers reuse the same instance on every
 * recomposition. The top-level values at the end point to those same lambdas under shorter names.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and title labels for the interactive AI screens.
internal object InteractiveAILabels {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed directly as a button body.
     */
    internal val liveVoiceLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u5b9e\u65f6\u8bed\u97f3")
    }

    internal val cameraAssistLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u76f8\u673a\u534f\u52a9")
    }

    internal val screenAssistLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u5c4f\u5e55\u534f\u52a9")
    }

    internal val doneLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u5b8c\u6210")
    }

    /**
     * Without a receiver, this fits slots typed as a plain composable lambda, such as a text field
     * label, rather than a button row.
     */
    internal val cameraPromptLabel: @Composable () -> Unit = {
        Text("\u60f3\u8ba9\u52a9\u624b\u770b\u4ec0\u4e48\uff1f")
    }

    internal val stopAssistLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u505c\u6b62\u534f\u52a9")
    }

    internal val startAssistLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u5f00\u59cb")
    }

    internal val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u8fd4\u56de")
    }

    internal val screenPromptLabel: @Composable () -> Unit = {
        Text("\u8fd9\u6b21\u60f3\u89e3\u51b3\u4ec0\u4e48\uff1f")
    }

    internal val stopSharingLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u505c\u6b62\u5171\u4eab\u5e76\u64a4\u9500\u6388\u6743")
    }

    internal val refreshAnalysisLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u5237\u65b0\u5206\u6790\u7ed3\u679c")
    }
}

/**
 * Each alias shares its lambda with the object, so changing the text in the object changes it
 * under both names.
 */
internal val voiceLabel = InteractiveAILabels.liveVoiceLabel
internal val cameraLabel = InteractiveAILabels.cameraAssistLabel
internal val screenLabel = InteractiveAILabels.screenAssistLabel
internal val cameraQuestionLabel = InteractiveAILabels.cameraPromptLabel
internal val stopLabel = InteractiveAILabels.stopAssistLabel
internal val startLabel = InteractiveAILabels.startAssistLabel
internal val screenCloseLabel = InteractiveAILabels.backLabel
internal val screenQuestionLabel = InteractiveAILabels.screenPromptLabel
internal val screenStopLabel = InteractiveAILabels.stopSharingLabel
internal val screenRefreshLabel = InteractiveAILabels.refreshAnalysisLabel
