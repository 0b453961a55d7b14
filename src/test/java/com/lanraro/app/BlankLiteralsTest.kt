package com.lanraro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlankLiteralsTest {
    @Test
    fun credentialDetectorRecognisesSecretsAndPassesOrdinaryText() {
        val reasons = mapOf(
            "-----BEGIN RSA PRIVATE KEY-----\nMIIEowIBAAKCAQEA\n-----END RSA PRIVATE KEY-----" to CredentialDetector.Reason.PRIVATE_KEY,
            "use ghp_aBcDeFgHiJkLmNoPqRsTuVwXyZ0123456789 for the repo" to CredentialDetector.Reason.PROVIDER_KEY,
            "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxMjM0NTY3ODkwIn0.dozjgNryP4J3jVmNHl0w5N_XgL0n3I9PlFUP0THsR8U" to CredentialDetector.Reason.JSON_WEB_TOKEN,
            "export DATABASE_PASSWORD=h7Tq2mVx9LpR" to CredentialDetector.Reason.ASSIGNMENT,
            "q8ZrT2mW9xKp4LvN7sBd3HcY6fJg1QeUa5" to CredentialDetector.Reason.HIGH_ENTROPY,
        )
        reasons.forEach { (text, reason) -> assertEquals(text, reason, CredentialDetector.match(text)) }
        assertEquals("JSON Web Token", CredentialDetector.Reason.JSON_WEB_TOKEN.label)
        listOf(
            "Lunch at the usual place tomorrow, bring the slides.",
            "https://example.com/articles/2024/how-to-bake-bread?page=2",
            "123e4567-e89b-12d3-a456-426614174000",
            "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
            "API_KEY=your_api_key_here",
            "SECRET_TOKEN=sample-token-value",
            "PASSWORD=********",
            "release-notes-2024-final-version-approved",
        ).forEach { assertNull(it, CredentialDetector.match(it)) }
    }

    @Test
    fun documentExtensionsAreNeverImages() {
        assertFalse(FileCaptureKind.isImage("image/png", null, "scan.PDF") { true })
        assertFalse(FileCaptureKind.isImage(null, null, "photos.zip") { true })
        assertTrue(FileCaptureKind.isImage(null, "image/jpeg", "IMG_0001") { false })
        assertTrue(FileCaptureKind.isImage("application/octet-stream", "*/*", "clipboard") { true })
        assertFalse(FileCaptureKind.isImage("text/plain", "image/png", "note") { true })
    }

    @Test
    fun fileCardSearchMatchesWordsAndIncomingFiles() {
        val now = System.currentTimeMillis()
        val mine = TransferItem("1", "Quarterly Report.pdf", 10, 1, "", now + 1, false, now,
            search = TransferSearch("Revenue grew in Zürich", "Contents indexed"))
        val incoming = mine.copy(id = "2", name = "Photo.heic", search = null, incomingFrom = "Laptop")
        assertTrue(FileCardSearch.matches(mine, "report  zurich", "All", 0))
        assertFalse(FileCardSearch.matches(mine, "report paris", "All", 0))
        assertFalse(FileCardSearch.matches(mine, "is:incoming", "All", 0))
        assertTrue(FileCardSearch.matches(incoming, "IS:INCOMING photo", "File", 0))
        assertFalse(FileCardSearch.matches(incoming, "is:incoming", "Text", 0))
    }

    @Test
    fun preparedSearchIndexFindsWordsTermsAndTypos() {
        val index = PreparedSearchIndex()
        fun doc(key: String, text: String, kind: String, created: Double, incoming: Boolean = false) =
            SearchDocument(key, "", text, "Clipboard", "", "", "", kind, created, false, null, incoming)
        index.replace(listOf(
            doc("a", "Invoice number 42 for Ärzte-Praxis", "Text", 1_700_000_000.0),
            doc("b", "https://example.com/tickets", "Link", 1_800_000_000.0, incoming = true),
        ))
        fun find(text: String) = index.search(SearchQuery(text))
        assertEquals(listOf("a"), find("arzte invoice"))
        assertEquals(listOf("a"), find("praxis 42"))
        assertEquals(listOf("b"), find("type:link"))
        assertEquals(listOf("b"), find("is:incoming"))
        assertEquals(listOf("b"), find("after:2025-01-01"))
        assertEquals(listOf("a"), find("invoise"))
        assertEquals(emptyList<String>(), find("type:image"))
    }
}
