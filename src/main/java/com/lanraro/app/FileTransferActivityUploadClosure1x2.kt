package com.lanraro.app

internal class FileTransferActivityUploadClosure1x2(private val activity: FileTransferActivity) : Function1<Double, Unit> {
    override fun invoke(p1: Double) {
        activity.progress(p1)
    }
}
