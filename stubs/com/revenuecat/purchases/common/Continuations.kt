// Stand-in for the RevenueCat SDK's continuation helpers: resume only while the continuation is active,
// so a callback that arrives after cancellation is dropped.
package com.revenuecat.purchases.common

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

fun <T> CancellableContinuation<T>.safeResume(value: T) {
    if (isActive) resume(value)
}

fun <T> CancellableContinuation<T>.safeResumeWithException(error: Throwable) {
    if (isActive) resumeWithException(error)
}
