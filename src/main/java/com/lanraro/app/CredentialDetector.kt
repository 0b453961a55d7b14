package com.lanraro.app

import kotlin.math.log2

/**
 * Conservative credential recognition for clipboard captures.
 * Precision-biased: every rule corresponds to a known credential format,
 * and the free-form branch requires letters, digits and high entropy.
 */
object CredentialDetector {
    /** Why a text was recognized as a credential; [label] describes it for display. */
    enum class Reason(val label: String) {
        PRIVATE_KEY("private key block"),
        PROVIDER_KEY("provider key"),
        JSON_WEB_TOKEN("JSON Web Token"),
        ASSIGNMENT("credential assignment"),
        HIGH_ENTROPY("high-entropy string"),
    }

    fun looksLikeCredential(text: String): Boolean = match(text) != null

    fun match(text: String): Reason? {
        if (text.isEmpty() || text.length > SCAN_LIMIT) return null

        val t = text.trim()
        if (t.isEmpty()) return null
        if (privateKey.containsMatchIn(t)) return Reason.PRIVATE_KEY
        if (providerScans.any { it.containsMatchIn(t) }) return Reason.PROVIDER_KEY
        if (jwtScan.containsMatchIn(t)) return Reason.JSON_WEB_TOKEN
        // Only the first lines are checked for assignments, so a huge paste stays cheap.
        if (t.lineSequence().take(200).any(::isCredentialAssignment)) return Reason.ASSIGNMENT

        if (t.any(Char::isWhitespace)) return null

        return Reason.HIGH_ENTROPY.takeIf { t.length <= ENTROPY_LIMIT && isHighEntropySecret(t) }
    }

    private fun boundary(body: String): Regex =
        Regex("(?<![A-Za-z0-9_-])" + body + "(?![A-Za-z0-9_-])")

    /** Whole-token check against the known provider formats. */
    fun isProviderKey(token: String): Boolean =
        token.length in 20..300 && providerTokens.any { it.matches(token) }

    /** Whole-token JSON Web Token check. */
    fun isJWT(token: String): Boolean =
        token.length <= ENTROPY_LIMIT && jwtToken.matches(token)

    fun isCredentialAssignment(rawLine: String): Boolean {
        val line = rawLine.trim(' ', '\t', '\r')
        if (line.length > ASSIGNMENT_LINE_LIMIT || line.startsWith("#") || line.startsWith("//")) return false
        if (!assignmentKey.containsMatchIn(line)) return false

        val separator = line.indexOfFirst { it == '=' || it == ':' }
        if (separator < 0) return false

        val value = line.substring(separator + 1).trim(' ', '\t').trim('"', '\'')
        if (value.length !in 8..ASSIGNMENT_LINE_LIMIT || value.any(Char::isWhitespace)) return false

        return !isPlaceholder(value)
    }

    private fun isPlaceholder(value: String): Boolean {
        val lower = value.lowercase()
        if (value.startsWith("$") || value.startsWith("<") || value.startsWith("{") || value.contains("\${")) return true
        if (listOf("changeme", "placeholder", "example", "redacted").any { it in lower }) return true
        if (listOf("your", "sample", "test-", "fake", "dummy").any { lower.startsWith(it) }) return true
        return maskedPayload.matches(lower)
    }

    /**
     * Free-form secret shape (not a known provider format): a single opaque
     * token of realistic credential size containing both letters and digits,
     * above a minimum entropy. Hex strings, UUIDs, numbers and plain words fail.
     */
    fun isHighEntropySecret(token: String): Boolean {
        if (token.length !in HIGH_ENTROPY_MIN..HIGH_ENTROPY_MAX || token.any(Char::isWhitespace)) return false
        if ("://" in token || '@' in token) return false

        if ('/' in token || '\\' in token) return false // paths in every OS flavor
        if (hexToken.matches(token) || uuidToken.matches(token) || numericToken.matches(token)) return false
        if (wordsToken.matches(token)) return false

        val hasLetter = token.any { it in 'A'..'Z' || it in 'a'..'z' }
        val hasDigit = token.any { it in '0'..'9' }
        if (!hasLetter || !hasDigit) return false

        return opaqueToken.matches(token) && entropy(token) >= HIGH_ENTROPY_MIN_BITS
    }

    fun entropy(token: String): Double {
        val counts = HashMap<Char, Int>()

        for (ch in token) counts[ch] = (counts[ch] ?: 0) + 1

        return counts.values.sumOf { count ->
            val probability = count / token.length.toDouble()

            -probability * (log2(probability))
        }
    }

    private val privateKey = Regex("""-----BEGIN [A-Z0-9 ]*PRIVATE KEY(?: BLOCK)?-----""")

    private val providerBodies = listOf(
        """(?:AKIA|ASIA)[0-9A-Z]{16}""",
        """gh[pousr]_[A-Za-z0-9]{36,251}""",
        """github_pat_[A-Za-z0-9]{22}_[A-Za-z0-9]{59}""",
        """glpat-[A-Za-z0-9_-]{20,}""",
        """xox[abposr]-[A-Za-z0-9-]{10,250}""",
        """(?:sk|rk)_(?:live|test)_[A-Za-z0-9]{24,247}""",
        """AIza[A-Za-z0-9_-]{35}""",
        """SG\.[A-Za-z0-9_-]{22}\.[A-Za-z0-9_-]{43}""",
        """npm_[A-Za-z0-9]{36}""",
        """shp(?:at|ca|pa|ss)_[a-fA-F0-9]{32}""",
        """sk-ant-[A-Za-z0-9_-]{32,200}""",
        """pypi-AgEIcHlwaS5vcmc[A-Za-z0-9_-]{50,}""",
    )

    private val jwtBody = """eyJ[A-Za-z0-9_-]{8,}\.eyJ[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{16,}"""

    /** Scans for keys embedded anywhere in arbitrary text. */
    private val providerScans = providerBodies.map(::boundary)
    private val jwtScan = boundary(jwtBody)

    /** Anchored whole-token forms. */
    private val providerTokens = providerBodies.map { Regex("^(?:$it)$") }
    private val jwtToken = Regex("^(?:$jwtBody)$")

    private val assignmentKey = Regex(
        """^(export[ \t]+)?[A-Za-z0-9_.-]*(SECRET|TOKEN|PASSWORD|API_?KEY|CREDENTIAL)[A-Za-z0-9_.-]*[ \t]*[:=]""",
        RegexOption.IGNORE_CASE,
    )

    private val maskedPayload = Regex("""^[*x•●·._#-]+$""")

    private val hexToken = Regex("""^(?:0x)?[0-9a-fA-F]+$""")

    private val uuidToken = Regex("""^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$""")

    private val numericToken = Regex("""^[0-9.,_+-]+$""")

    private val wordsToken = Regex("""^(?:[A-Za-z]+|[0-9]+)(?:[-_.](?:[A-Za-z]+|[0-9]+))*$""")

    private val opaqueToken = Regex("""^[A-Za-z0-9+/=_.~-]+$""")

    private const val HIGH_ENTROPY_MIN = 32
    private const val HIGH_ENTROPY_MAX = 512
    private const val HIGH_ENTROPY_MIN_BITS = 4.0
    private const val ENTROPY_LIMIT = 8192
    private const val SCAN_LIMIT = 64 * 1024
    private const val ASSIGNMENT_LINE_LIMIT = 4 * 1024
}
