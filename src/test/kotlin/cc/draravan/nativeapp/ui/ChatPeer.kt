/*
 * Sets up other people for UI tests. Each ChatPeer is an account with a session token, a
 * registered chat repository and, if asked, a mutual friendship. online gives the shared network
 * the internet capability the chat checks before sending.
 */
package cc.draravan.nativeapp.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import cc.draravan.nativeapp.AppHarness
import cc.draravan.nativeapp.data.DraravanApi
import cc.draravan.nativeapp.data.SecretStore
import cc.draravan.nativeapp.data.obj
import cc.draravan.nativeapp.domain.ChatRepository
import cc.draravan.nativeapp.domain.MediaCipherCache
import cc.draravan.nativeapp.domain.NativeMessage
import cc.draravan.nativeapp.domain.PendingMediaFiles
import cc.draravan.stub.Account
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric's default network has no internet capability; the chat refuses to send without it. */
fun online() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    // A new capability set with internet added replaces the one Robolectric reports for the active
    // network.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Another person: an account with a signed-in chat device, as the app's installSession builds it; a friend of `friendOf` if given. */
class ChatPeer(private val app: AppHarness, files: File, name: String, friendOf: Account? = null) {
    val account: Account = app.account(name).also { it.profileSetupRequired = false }
    val token = app.server.locked { app.server.newSession(account) }
    val chat = ChatRepository(
        DraravanApi(app.server.url, OkHttpClient()), obj("id" to account.id, "uid" to account.uid), token,
        SecretStore(RuntimeEnvironment.getApplication(), "chat-$name"),
        MediaCipherCache(File(files, "cache-$name"), account.id), PendingMediaFiles(File(files, "pending-$name"), account.id),
    )
    /**
     * It is read under the server lock each time it is used, so it follows changes to the
     * account's primary address.
     */
    val address get() = app.server.locked { app.server.primaryAddress(account) }

    init {
        // Friendship is written both ways under the lock before registration.
        if (friendOf != null) app.server.locked {
            account.friends[friendOf.id] = ""
            friendOf.friends[account.id] = ""
        }
        runBlocking { chat.register() }
    }

    /**
     * Each call syncs again and keeps only incoming messages.
     */
    fun received(): List<NativeMessage> = runBlocking { chat.sync() }.filter { !it.outgoing }
}
