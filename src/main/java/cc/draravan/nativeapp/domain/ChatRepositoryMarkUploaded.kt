/*
 * Marks an outbox item's upload phase as uploaded, and does nothing once the item has left the
 * outbox.
 */
package cc.draravan.nativeapp.domain

import cc.draravan.nativeapp.data.map

internal fun ChatRepository.markUploaded(id: String) {
    if (map(snapshot, "outbox").has(id)) commitSnapshot {
        map(map(snapshot, "uploads"), id).put("phase", "uploaded")
    }
}
