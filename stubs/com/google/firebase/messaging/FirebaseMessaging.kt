// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), a push service that cannot be had here:
// it hands out one token per install, made once and kept in app-private storage. No message is ever pushed.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE)
            return Task(prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() })
        }

    companion object {
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(checkNotNull(FirebaseApp.app) { "FirebaseApp is not initialized" }.context)
    }
}
