package eu.pelrelor.lectileo

import com.getcapacitor.JSObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Google.prihlas through the bridge, answered by the credential service stand-in. */
@RunWith(RobolectricTestRunner::class)
class GooglePluginTest {
    private val aplikace = Aplikace()

    @After
    fun uklid() = SluzbaPrihlaseni.reset()

    private fun prihlas(klient: String? = "klient-1") =
        aplikace.zavolej("Google", "prihlas", JSObject().put("klientId", klient))

    @Test
    fun prihlasVratiTokenKZadosti() {
        val token = prihlas().getString("idToken")!!
        // The stand-in makes the token from the client id and the request's nonce, a SHA-256 in hex.
        assertTrue(token, token.matches(Regex("klient-1:[0-9a-f]{64}")))
    }

    @Test
    fun zruseniBezUctuANenastavenyKlient() {
        SluzbaPrihlaseni.zruseno = true
        assertEquals(true, prihlas().getBool("zruseno"))
        SluzbaPrihlaseni.zruseno = false
        SluzbaPrihlaseni.ucet = null
        assertEquals("google_bez_uctu", prihlas().getString("code"))
        // Without a client id no request is made, so the account doesn't matter.
        assertEquals("google_nenastaveno", prihlas("  ").getString("code"))
        assertEquals("google_nenastaveno", prihlas(null).getString("code"))
    }

    @Test
    fun chybyKonzoleAOstatni() {
        for (zprava in listOf("28444", "Developer console is not set up", "[10] ")) {
            SluzbaPrihlaseni.zprava = zprava
            assertEquals(zprava, "google_konzole", prihlas().getString("code"))
        }
        SluzbaPrihlaseni.zprava = "Síť nejde"
        assertEquals("google_chyba", prihlas().getString("code"))
    }
}
