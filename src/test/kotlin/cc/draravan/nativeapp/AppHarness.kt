package cc.draravan.nativeapp

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.stub.Account
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The app as a person starts it, against a fresh backend replacement: the vault's server setting
 * points at it, and `signIn` leaves a saved session for the app to restore at its start.
 */
class AppHarness {
    val server = BackendServer().start()
    val vault = PrivateStore(RuntimeEnvironment.getApplication()).apply { put("server", server.url) }

    fun account(name: String, password: String = "password1"): Account = createAccount(server, name, "$name@test.example", password)

    fun signIn(account: Account): String = server.locked { server.newSession(account) }.also { vault.put("session", it) }

    fun launch(): MainActivity {
        // Robolectric gives each test a new Application and Choreographer, while two library statics
        // keep the first test's: the view-model factory's Application and Compose's per-thread
        // frame dispatcher. Both are dropped so that this test's are taken.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Screen.settle() }
    }

    fun stop() = server.stop()
}
