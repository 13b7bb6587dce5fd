/*
 * Runs native Google sign-in through Credential Manager for the web layer and returns only the ID
 * token. prihlas checks the client ID and the foreground activity. It then builds a request with a
 * fresh nonce on the UI thread and waits for a credential. The callback runs on the main executor
 * and routes success to vyridOdpoved and failure to vyridChybu, so each path settles the
 * PluginCall once. Errors are mapped to fixed codes so the web side can react without parsing
 * messages, and a cancellation by the user resolves with zruseno instead of rejecting.
 */
package eu.pelrelor.lectileo

import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom

// Nativní přihlášení Googlem přes Credential Manager; plugin vrací jen ID token.

@CapacitorPlugin(name = "Google")
class GooglePlugin : Plugin() {

    @PluginMethod
    fun prihlas(call: PluginCall) {
        // A client ID made only of whitespace counts as missing.
        val klient = call.getString("klientId")?.trim().orEmpty()
        if (klient.isEmpty()) {
            call.reject("Přihlášení Googlem není nastavené.", "google_nenastaveno")
            return
        }
        val aktivita = activity
        if (aktivita == null) {
            call.reject("Aplikace není v popředí.", "google_chyba")
            return
        }

        // The credential UI needs the activity; exceptions thrown while starting the request are
        // rejected here, while failures that come later arrive through onError.
        aktivita.runOnUiThread {
            try {
                val spravce = CredentialManager.create(aktivita)
                spravce.getCredentialAsync(
                    aktivita,
                    pozadavek(klient),
                    null,
                    ContextCompat.getMainExecutor(aktivita),
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                        override fun onResult(vysledek: GetCredentialResponse) = vyridOdpoved(call, vysledek)
                        override fun onError(e: GetCredentialException) = vyridChybu(call, e)
                    },
                )
            } catch (e: RuntimeException) {
                call.reject("Přihlášení Googlem se nepovedlo.", "google_chyba", e)
            }
        }
    }

    // Přijme jen pověření typu Google ID token a vrátí jeho token.
    private fun vyridOdpoved(call: PluginCall, odpoved: GetCredentialResponse) {
        val pov = odpoved.credential
        // Credentials of any other type are rejected rather than parsed.
        if (pov.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            call.reject("Neočekávaný typ pověření: ${pov.type}", "google_chyba")
            return
        }
        // createFrom throws when the data is not a valid Google ID token, and runCatching turns
        // that into a reject.
        runCatching { GoogleIdTokenCredential.createFrom(pov.data).idToken }
            .onSuccess { token -> call.resolve(JSObject().put("idToken", token)) }
            .onFailure { call.reject("Nečitelný token Google.", "google_chyba") }
    }

    // Zrušení uživatelem není chyba; chybějící účet a nenastavený klient v konzoli mají vlastní kódy.
    private fun vyridChybu(call: PluginCall, e: GetCredentialException) {
        val zprava = e.errorMessage?.toString().orEmpty()
        when {
            // The order matters: cancellation and a missing account are recognised by type before
            // any message text is checked.
            e is GetCredentialCancellationException ->
                call.resolve(JSObject().put("zruseno", true))

            e is NoCredentialException ->
                call.reject("V telefonu není účet Google.", "google_bez_uctu")

            // Configuration errors are recognised only by these substrings in the message, so a
            // change in wording sends them to the generic branch.
            zprava.contains("28444") || zprava.contains("Developer console") || zprava.contains("[10]") ->
                call.reject("Google tuhle aplikaci nezná (Android klient v konzoli).", "google_konzole")

            else -> {
                // Z plného typu chyby stačí část za poslední tečkou.
                val jmeno = e.type.substringAfterLast('.').ifBlank { e.javaClass.simpleName }
                call.reject("Přihlášení Googlem se nepovedlo ($jmeno).", "google_chyba")
            }
        }
    }

    /**
     * Builds a request with a single option, the Sign in with Google flow for klient, and a new
     * nonce for every call.
     */
    private fun pozadavek(klient: String): GetCredentialRequest =
        GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(klient)
                    .setNonce(nonce())
                    .build(),
            )
            .build()

    // Nonce je hex SHA-256 z 32 náhodných bajtů.
    private fun nonce(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val otisk = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The digest always has 32 bytes, so the nonce is 64 lowercase hex characters; "%02x"
        // keeps leading zeros, so byte 0x0a becomes "0a", and negative bytes print as two digits,
        // so -1 becomes "ff".
        return otisk.joinToString("") { "%02x".format(it) }
    }
}
