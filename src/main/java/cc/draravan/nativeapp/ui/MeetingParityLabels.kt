/*
 * Supplies a fixed set of Compose text labels, each a single Text with a constant Chinese string,
 * and hands them out through getters. Every lambda is created once, when the object is
 * initialised, so each getter returns the same instance on every call. Labels meant for RowScope
 * content slots are typed Function3 with a RowScope receiver. The rest are Function2 taking only
 * the Composer and Int that the Compose runtime passes in.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers the `as Function2`/`as Function3` casts, which the compiler cannot check.
 * Each cast target must match its lambda's shape, so a label that gains or loses a RowScope
 * receiver must change its cast and its getter's return type together.
 */
@Suppress("UNCHECKED_CAST")
object MeetingParityLabels {
    private val meetingLinkLabel = composableLambdaInstance(-347565317, false) @Composable {
        Text(text = "会议链接或会议号")
    } as Function2<Composer, Int, Unit>

    private val participantNameLabel = composableLambdaInstance(-669582364, false) @Composable {
        Text(text = "参会名称")
    } as Function2<Composer, Int, Unit>

    private val meetingPasswordLabel = composableLambdaInstance(282249475, false) @Composable {
        Text(text = "会议密码（如需）")
    } as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver is ignored (`_`). It is declared only so the lambda fits a RowScope
     * slot, which is why this label and the other Function3 ones differ from the Function2 labels.
     */
    private val leaveLabel = composableLambdaInstance(-83941393, false) @Composable { _: RowScope ->
        Text(text = "离开")
    } as Function3<RowScope, Composer, Int, Unit>

    private val stayLabel = composableLambdaInstance(301921009, false) @Composable { _: RowScope ->
        Text(text = "继续参会")
    } as Function3<RowScope, Composer, Int, Unit>

    private val leaveTitle = composableLambdaInstance(739941110, false) @Composable {
        // The title and the body text below are separate Function2 lambdas, so each can be placed
        // in its own slot.
        Text(text = "离开会议？")
    } as Function2<Composer, Int, Unit>

    private val leaveText = composableLambdaInstance(932872311, false) @Composable {
        Text(text = "只退出当前设备，不会结束其他成员的会议。")
    } as Function2<Composer, Int, Unit>

    private val syncInteractionsLabel = composableLambdaInstance(1748205569, false) @Composable { _: RowScope ->
        Text(text = "同步会议互动")
    } as Function3<RowScope, Composer, Int, Unit>

    private val syncLatestResultLabel = composableLambdaInstance(-158670010, false) @Composable { _: RowScope ->
        Text(text = "同步最新结果")
    } as Function3<RowScope, Composer, Int, Unit>

    private val backToMeetingLabel = composableLambdaInstance(-1192505794, false) @Composable { _: RowScope ->
        Text(text = "返回会议")
    } as Function3<RowScope, Composer, Int, Unit>

    private val myNotesTitle = composableLambdaInstance(-351437787, false) @Composable {
        Text(text = "我的笔记")
    } as Function2<Composer, Int, Unit>

    private val continueFetchingResultLabel = composableLambdaInstance(-867739824, false) @Composable { _: RowScope ->
        Text(text = "继续获取这次结果")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Each getter returns the lambda of the same name; callers reach the lambdas only through
     * these public getters.
     */
    fun getMeetingLinkLabel(): Function2<Composer, Int, Unit> {
        // The stored instance is returned rather than a new lambda, so repeated calls give callers
        // an identical object.
        return meetingLinkLabel
    }

    fun getParticipantNameLabel(): Function2<Composer, Int, Unit> {
        return participantNameLabel
    }

    fun getMeetingPasswordLabel(): Function2<Composer, Int, Unit> {
        return meetingPasswordLabel
    }

    fun getLeaveLabel(): Function3<RowScope, Composer, Int, Unit> {
        return leaveLabel
    }

    fun getStayLabel(): Function3<RowScope, Composer, Int, Unit> {
        return stayLabel
    }

    fun getLeaveTitle(): Function2<Composer, Int, Unit> {
        return leaveTitle
    }

    fun getLeaveText(): Function2<Composer, Int, Unit> {
        return leaveText
    }

    fun getSyncInteractionsLabel(): Function3<RowScope, Composer, Int, Unit> {
        return syncInteractionsLabel
    }

    fun getSyncLatestResultLabel(): Function3<RowScope, Composer, Int, Unit> {
        return syncLatestResultLabel
    }

    fun getBackToMeetingLabel(): Function3<RowScope, Composer, Int, Unit> {
        return backToMeetingLabel
    }

    fun getMyNotesTitle(): Function2<Composer, Int, Unit> {
        return myNotesTitle
    }

    fun getContinueFetchingResultLabel(): Function3<RowScope, Composer, Int, Unit> {
        // Like the other row labels, this needs a RowScope receiver to be invoked directly.
        return continueFetchingResultLabel
    }
}
