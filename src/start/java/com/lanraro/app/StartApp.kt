package com.lanraro.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanraro.server.LanraroServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -Pstart test`): runs lanraRo in its host, Robolectric. Starts the server
 * replacement on loopback, points `lanraro.endpoint` at it, lets the real ClipApplication start, copies a
 * text as a user would, opens the launcher activity from the manifest, prints what the screen shows and
 * writes target/lanraro-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            val server = LanraroServer.start()
            System.setProperty("lanraro.endpoint", server.url)
            println("lanraRo server replacement: ${server.url}")
        }
    }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("copied", "https://example.com/lanraro?utm_source=start"))
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0
        ).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, Intent().setClassName(context, launcher.name)).setup().windowFocusChanged(true).get()
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        println("Screen of ${launcher.name}:")
        fun texts(view: View) {
            if (view is TextView && view.isShown && (view.text.isNotEmpty() || view.hint != null)) println("  ${view.text.ifEmpty { "[${view.hint}]" }}")
            if (view is ViewGroup) for (index in 0 until view.childCount) texts(view.getChildAt(index))
        }
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 480, 800)
        texts(window)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        window.draw(android.graphics.Canvas(bitmap))
        val png = File("target/lanraro-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to ${png.absolutePath}")
    }
}
