package com.lanraro.app

internal class TransferProgress(private val activity: FileTransferActivity) : (Double) -> Unit {
    override fun invoke(fraction: Double) {
        activity.progress(fraction)
    }
}
