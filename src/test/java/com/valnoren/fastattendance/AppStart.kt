/*
 * Launches the app against the stub server with no language preset, prints every visible non-blank
 * text of the window, and renders the window's decor view into an ARGB bitmap that is saved as a
 * PNG.
 */
package com.valnoren.fastattendance

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

/**
 * Not a test of the suite: the README's start command. It starts the stub server and MainActivity,
 * prints the texts on the screen and saves a screenshot to target/screenshot.png (drawn with Robolectric's native
 * graphics on Linux x86_64, see the pom's start-native-graphics profile).
 */
@Config(qualifiers = "w360dp-h640dp")
class AppStart : AppTest() {

    @Test
    fun start() {
        launch(language = null)
        val root = activity.window.decorView
        println("Screen texts:")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path comes from the screenshot system property. Without it, the file is
        // screenshot.png in the working directory.
        val file = File(System.getProperty("screenshot", "screenshot.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
