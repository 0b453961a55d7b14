package com.lanraro.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Application-scoped wiring: schedules the refresh job when a pairing exists, and registers
 * the FCM token with [ClipboardStore] once Firebase is initialized.
 */
class ClipApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The refresh job is only scheduled once a pairing exists.
        if (ClipboardStore.get(this).pairing != null) SyncJob.scheduleRefresh(this)
        // A null result means Firebase could not be initialized. Push registration is then
        // skipped; the token arrives asynchronously and is registered only on success.
        if (FirebaseApp.initializeApp(this) != null) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                ClipboardStore.get(this).registerPush(token)
            }
        }
    }
}
