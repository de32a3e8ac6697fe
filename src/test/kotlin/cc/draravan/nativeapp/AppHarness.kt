package cc.draravan.nativeapp

import android.content.Intent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import androidx.lifecycle.ViewModelProvider
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.stub.Account
import cc.draravan.stub.BackendServer
import cc.draravan.stub.createAccount
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The app as a person starts it, against a fresh backend replacement: the vault's server setting
 * points at it, and `signIn` leaves a saved session for the app to restore at its start.
 */
class AppHarness {
    val server = BackendServer().start()
    val vault = PrivateStore(RuntimeEnvironment.getApplication()).apply { put("server", server.url); put("updates", server.url) }

    fun account(name: String, password: String = "password1"): Account = createAccount(server, name, "$name@test.example", password)

    fun signIn(account: Account): String = server.locked { server.newSession(account) }.also { vault.put("session", it) }

    fun launch(intent: Intent? = null): MainActivity {
        freshCompose()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { Screen.settle() }
    }

    fun stop() = server.stop()
}

/** Makes the library statics this test's own before an activity is built; see the comments inside. */
@OptIn(InternalComposeUiApi::class)
fun freshCompose() {
    // Robolectric gives each test a new Application and Choreographer, while two library statics
    // keep the first test's: the view-model factory's Application and Compose's per-thread
    // frame dispatcher. Both are dropped so that this test's are taken.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    // So do Compose's main dispatcher (a static final lazy, given a fresh one) and the snapshot
    // watcher started on it, without which taps in a later test never recompose.
    @Suppress("UNCHECKED_CAST")
    val main = Class.forName("androidx.compose.ui.platform.AndroidUiDispatcher\$Companion\$Main\$2").getDeclaredConstructor().apply { isAccessible = true }.newInstance() as () -> Any
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val field = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate")
    unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), lazy(main))
    val snapshots = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
    listOf("started", "sent").forEach { (snapshots.getDeclaredField(it).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false) }
    // Nothing draws here, so an endless animation (a menu following its anchor, a spinner)
    // would take every frame; under this policy such loops wait instead.
    WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoEndlessAnimations) }
}

private object NoEndlessAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
}
