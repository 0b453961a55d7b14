// Stand-in for Google Play services' Task (com.google.android.gms.tasks) as the Firebase stand-in uses it:
// a result that is already there, delivered to success listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        Handler(Looper.getMainLooper()).post { listener(result) }
        return this
    }
}
