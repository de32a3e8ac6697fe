package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.str
import org.json.JSONObject

// Acknowledges a discovered incoming call by its "id".
internal class DiscoveredCallAcknowledgement(
    private val call: NativeCall,
    private val incoming: JSONObject
) {
    /**
     * Returns the service's reply as is; "id" is read only when invoked.
     */
    suspend operator fun invoke(): JSONObject =
        call.service.acknowledge(incoming.str("id"))
}
