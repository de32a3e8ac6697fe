package cc.draravan.nativeapp

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    @Test
    fun launcherShowsTheSignInScreen() {
        val texts = Screen.texts(app.launch())
        assertTrue(texts.toString(), "欢迎回来" in texts && "登录" in texts)
    }

    @Test
    fun savedSessionIsRestoredAtStart() {
        app.signIn(app.account("alice"))
        // A new account restored from the vault goes on to its first-run profile setup.
        Screen.waitFor(app.launch(), "完善个人资料")
    }
}
