/*
 * Root composable of the app; it shows one fixed text label.
 */
package cc.draravan.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun DraravanApp() { Text("DRARAVAN Native") }
