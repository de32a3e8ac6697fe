/*
 * Renders one friend row in a lazy list with a checkbox showing whether that friend is selected.
 * The whole row is clickable, and a click adds or removes the friend's uid in the shared
 * selected-members set through toggleMember.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import cc.draravan.nativeapp.data.name
import cc.draravan.nativeapp.data.str
import org.json.JSONObject

private class FriendRowContent(
  private val items: List<JSONObject>,
  private val selectedMembers: MutableState<Set<String>>
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
      val friend = items[index]
      val uid = str(friend, "uid")
      val friendModifier = Modifier.fillMaxWidth()
      // Remembered per uid, so the same click lambda is reused while the row shows the same
      // friend.
      val friendOnClick = remember(uid) { { toggleMember(uid, selectedMembers) } }
      Row(
        friendModifier.clickable(onClick = friendOnClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // With a null onCheckedChange the checkbox only displays state; the row click does the
        // toggling.
        Checkbox(checked = uid in selectedMembers.value, onCheckedChange = null)
        Text(text = name(friend), maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
}

private fun toggleMember(uid: String, selected: MutableState<Set<String>>) {
    // Assigns a new set, which changes the state value; for example {a} with uid b gives {a, b},
    // and toggling a on {a} gives {}.
    selected.value = if (uid in selected.value) selected.value - uid else selected.value + uid
}
