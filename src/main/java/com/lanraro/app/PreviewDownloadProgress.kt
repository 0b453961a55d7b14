package com.lanraro.app

internal class PreviewDownloadProgress(private val activity: FileTransferActivity) : (Double) -> Unit {
    override fun invoke(fraction: Double) {
        activity.progress(fraction)
    }
}
