package com.lanraro.app

/** A transfer request that the server answered with a status outside 2xx. */
class TransferHttpFailure(val status: Int, message: String) : Exception(message)
