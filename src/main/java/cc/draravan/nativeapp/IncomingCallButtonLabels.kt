/*
 * Holds answerLabel and declineLabel, composable RowScope lambdas that each draw one fixed Text,
 * exposed as JVM static fields.
 */
package cc.draravan.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object IncomingCallButtonLabels {

  @JvmField
  val answerLabel: @Composable RowScope.() -> Unit = { Text("\u63a5\u542c") }

  @JvmField
  val declineLabel: @Composable RowScope.() -> Unit = { Text("\u62d2\u63a5") }
}
