package cc.draravan.nativeapp

import cc.draravan.app.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsItsText() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.idle()
        assertTrue(Screen.texts(activity).toString(), "DRARAVAN Native" in Screen.texts(activity))
    }
}
