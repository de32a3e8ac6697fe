/*
 * Draws one friend row of a meeting invite list, read by position from a list of JSON objects.
 * Tapping the row toggles the friend's uid in the shared selected set. A uid already in sent shows
 * as checked, shows a queued label in place of its uid, and can't be tapped.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.draravan.nativeapp.AppState
import cc.draravan.nativeapp.data.map
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class MeetingFriendItem(
  private val items: List<JSONObject>,
  private val state: AppState,
  private val sent: Set<String>,
  private val selected: MutableState<Set<String>>,
  private val targets: Set<String>,
) {
  // Row for one friend in the meeting invite list: avatar, name, status line and a checkbox.
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within bounds of items, since it is read directly without a check.
    val friend = items[index]
    val uid = str(friend, "uid")
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = !state.meetingInviteBusy && uid !in sent) {
          // Assigns a new set so the MutableState sees a change; for example, {a} plus uid b
          // becomes {a, b}, and a second tap on b gives {a} again.
          selected.value = if (uid in selected.value) selected.value - uid else selected.value + uid
        }
        .padding(vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Avatar(str(map(friend, "profile"), "avatarDataUrl"), 40)
      Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
        Text(name(friend), fontWeight = FontWeight.Medium)
        Text(
          if (uid in sent) "已加入发送队列" else "UID $uid",
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // With onCheckedChange null the checkbox only shows state, and the row click does the
      // toggling; checked reads targets, not selected.
      Checkbox(
        checked = uid in targets || uid in sent,
        onCheckedChange = null,
        enabled = uid !in sent,
      )
    }
  }
}
