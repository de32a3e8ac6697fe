/*
 * Zero-argument callback that reads the source's "text" each time it runs and hands it to the
 * injected readAloud function.
 */
package cc.draravan.nativeapp.ui

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

internal class ReadAloudAction(
    private val readAloud: (String) -> Unit,
    private val source: JSONObject,
) : () -> Unit {
    override fun invoke() {
        readAloud(source.str("text"))
    }
}
