/*
 * Holds at most one audio session id together with its stop callback. reserve fails while an id is
 * held. release drops a matching id quietly, while stop drops a matching id and then runs its
 * callback.
 */
package cc.draravan.nativeapp

internal class AudioSessionOwnership {
    private var owner: String? = null
    private var onStop: (() -> Unit)? = null

    @Synchronized
    fun reserve(id: String, action: () -> Unit) {
        check(owner == null) { "已有音频会话正在运行" }
        owner = id
        onStop = action
    }

    @Synchronized
    fun current(): String? = owner

    @Synchronized
    fun release(id: String): Boolean {
        if (owner != id) return false
        owner = null
        onStop = null
        return true
    }

    fun stop(id: String) {
        // The callback runs outside the lock.
        val callback = synchronized(this) {
            if (owner != id) return
            val value = onStop
            owner = null
            onStop = null
            value
        }
        callback?.invoke()
    }
}
