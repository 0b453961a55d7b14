package com.lanraro.app

import java.text.Normalizer
import java.util.Locale

object ClipSearch {
    /**
     * After NFD decomposition an accent is a separate nonspacing mark (Mn), so removing the marks
     * turns "é" into "e".
     */
    private val marks = Regex("\\p{Mn}+")
    private val space = Regex("\\s+")

    /** Lower case, accents folded, white space collapsed and trimmed. */
    fun normalized(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(marks, "")
            .lowercase(Locale.ROOT).replace(space, " ").trim()

    /** Exactly one insertion, deletion or substitution apart. */
    fun oneEditApart(a: String, b: String): Boolean {
        // Equal strings are zero edits apart, and a length gap over one needs at least two edits.
        if (a == b || kotlin.math.abs(a.length - b.length) > 1) return false
        val (short, long) = if (a.length <= b.length) a to b else b to a
        var i = 0
        // i ends at the first mismatch. Equal lengths compare past it in both strings (a
        // substitution), otherwise only in the longer one: "cat" and "cart" stop at 2, leaving "t"
        // and "t".
        while (i < short.length && short[i] == long[i]) i++
        return if (short.length == long.length) short.substring(i + 1) == long.substring(i + 1)
        else short.substring(i) == long.substring(i + 1)
    }
}
