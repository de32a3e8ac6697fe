// Stand-in for the LiveKit Android SDK's end-to-end encryption options: the key is kept with the
// room; no media flows, so nothing is encrypted.
package io.livekit.android.e2ee

class BaseKeyProvider {
    private var sharedKey: String? = null

    fun setSharedKey(key: String) {
        sharedKey = key
    }
}

data class E2EEOptions(val keyProvider: BaseKeyProvider)
