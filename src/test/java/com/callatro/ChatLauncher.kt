/*
 * Runs the app's chat screen under Robolectric as a single test so it can be driven from the
 * command line through system properties. ChatHost does the launching and idling, and the test
 * reads the result off the live activity.
 */
package com.callatro

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: Robolectric hosts the app. Logs in the user id given as -Duser (none: no login),
 * opens ChatActivity, lets REST and Socket.IO callbacks land for -Dseconds, then prints the rows
 * of the chat list and saves a screenshot to -Dscreenshot (target/chat.png). See README.md.
 */
@RunWith(RobolectricTestRunner::class)
class ChatLauncher {
    @Test
    fun start() {
        val activity = ChatHost.launch(System.getProperty("user")).get()
        // The wait is given in whole seconds and turned into milliseconds, so an unset property
        // gives 5 × 1000 = 5000 ms; a value that isn't a number fails the toLong parse and ends
        // the run.
        ChatHost.idleUntil(1000L * (System.getProperty("seconds") ?: "5").toLong())
        ShadowToast.getLatestToast()?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        // A finished activity stops the run here, so neither rows nor screenshot are produced.
        if (activity.isFinishing) return println("ChatActivity closed")
        ChatHost.rows(activity).forEach(::println)
        val view = activity.window.decorView
        // The bitmap takes the decor view's current width and height, so the screenshot shows the
        // laid-out window as it stands after idling.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/chat.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
