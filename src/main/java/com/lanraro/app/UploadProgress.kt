package com.lanraro.app

internal class UploadProgress(private val activity: FileTransferActivity) : (Double) -> Unit {
    override fun invoke(fraction: Double) {
        activity.progress(fraction)
    }
}
