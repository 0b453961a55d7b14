package com.lanraro.app

/** Another device of the library that files can be sent to; [seen] is its last check-in, epoch milliseconds. */
data class TransferDevice(val id: String, val name: String, val platform: String, val seen: Long)
