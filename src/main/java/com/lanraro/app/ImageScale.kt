/*
 * Picks power-of-two downsampling factors that keep a decoded image within 4096 pixels per side
 * and 8 million pixels in total, and gives the next larger factor when a decode still needs to
 * shrink.
 */
package com.lanraro.app

object ImageScale {
    const val MAX_PIXELS = 8_000_000L
    const val MAX_DIMENSION = 4096

    fun sampleSize(width: Int, height: Int): Int {
        var size = 1
        if (width <= 0 || height <= 0) return size
        // For 10000x6000: a factor of 2 gives 5000 wide, still too big, while 4 gives 2500x1500,
        // or 3.75M pixels, which fits, so 4 is returned; the loop stops at 65536.
        while (size < 65_536 && !fits(width / size, height / size)) size = size shl 1
        return size
    }

    fun nextSampleSize(sample: Int, width: Int, height: Int): Int? {
        val next = sample shl 1
        // Null means no further step: doubling has overflowed to zero or below, or a side would
        // drop under one pixel.
        if (next <= 0 || width / next < 1 || height / next < 1) return null
        return next
    }

    fun fits(width: Int, height: Int): Boolean =
        width <= MAX_DIMENSION && height <= MAX_DIMENSION &&
            width.toLong() * height.toLong() <= MAX_PIXELS
}
