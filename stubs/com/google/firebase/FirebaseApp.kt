// Stand-in for Firebase's FirebaseApp (com.google.firebase), which no registry here serves:
// it keeps the application context for the push stand-in, FirebaseMessaging.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        internal var app: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp? = FirebaseApp(context.applicationContext).also { app = it }
    }
}
