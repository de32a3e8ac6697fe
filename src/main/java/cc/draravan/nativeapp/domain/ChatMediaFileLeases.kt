/*
 * Tracks open leases so closeAll can close them together, and each lease removes itself when it
 * closes.
 */
package cc.draravan.nativeapp.domain

class ChatMediaFileLeases {
    private val active = linkedSetOf<ChatMediaFileLease>()

    @Synchronized
    fun add(lease: ChatMediaFileLease): ChatMediaFileLease {
        active += lease
        lease.onClose { synchronized(this) { active -= lease } }
        return lease
    }

    fun closeAll() {
        synchronized(this) {
            active.toList().also { active.clear() }
        }.forEach(ChatMediaFileLease::close)
    }
}
