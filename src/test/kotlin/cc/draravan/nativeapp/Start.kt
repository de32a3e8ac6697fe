package cc.draravan.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import cc.draravan.nativeapp.data.PrivateStore
import cc.draravan.stub.BackendServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// The program's start, not a test (the test command does not run it): starts the backend replacement,
// points the app's server setting at it, builds the launcher activity under Robolectric, lets it settle,
// prints the texts on its screen and writes its window to target/screen.png.
fun main() {
    val result = JUnitCore.runClasses(StartScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        val server = BackendServer().start()
        PrivateStore(RuntimeEnvironment.getApplication()).apply { put("server", server.url); put("updates", server.url) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.settle()
        Screen.texts(activity).forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window written to target/screen.png")
        server.stop()
    }
}
