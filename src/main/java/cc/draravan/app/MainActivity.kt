/*
 * Entry activity that sets its content to the DraravanApp composable. super.onCreate runs before
 * setContent, so the base activity's setup is done first.
 */
package cc.draravan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DraravanApp() }
    }
}
