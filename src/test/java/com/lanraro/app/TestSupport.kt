package com.lanraro.app

import android.os.Looper
import com.lanraro.server.LanraroServer
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the server replacement once for the whole run and points the endpoint setting at it. */
internal fun serve() {
    if (System.getProperty("lanraro.endpoint") == null) System.setProperty("lanraro.endpoint", LanraroServer.start().url)
}

internal val app get() = RuntimeEnvironment.getApplication()

/** A new account, signed in on this install. */
internal fun signIn(password: String = "correct horse"): UserAccount {
    serve()
    return UserAccount.get(app).apply { signIn("${UUID.randomUUID()}@example.com", password) }
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while background work goes on. */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** The views under this one that show [text]. */
internal fun android.view.View.find(text: String): List<android.view.View> =
    arrayListOf<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }

/** The views of this tree, this one first. */
internal fun android.view.View.tree(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

internal fun android.app.Activity.shows(text: String) = window.decorView.find(text).any { it.isShown }

internal fun android.app.Activity.tap(text: String) = window.decorView.find(text).first { it.isShown }.performClick()
