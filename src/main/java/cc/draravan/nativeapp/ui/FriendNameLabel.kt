/*
 * Wraps a friend JSON object as a RowScope composable that shows the name contactName() returns as
 * plain text.
 */
package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cc.draravan.nativeapp.domain.contactName

import org.json.JSONObject

private class FriendNameLabel(private val friend: JSONObject) {
    @Composable
    operator fun RowScope.invoke() {
        Text(friend.contactName())
    }
}
