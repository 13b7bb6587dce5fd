/*
 * Stand-in for the device's credential service, the part that on a phone answers Credential
 * Manager (Robolectric registers the framework service with nothing behind it). It is no sign-in
 * service: a request for Sign in with Google is answered with a Google ID token credential whose
 * token is made from the request's client id and nonce, or, as set, with no account, a
 * cancellation by the user or an error with a given message.
 */
package eu.pelrelor.lectileo

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class SluzbaPrihlaseni {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        val moznost = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val chyba = when {
            zruseno -> GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Zrušeno uživatelem.")
            zprava != null -> GetCredentialException(GetCredentialException.TYPE_UNKNOWN, zprava)
            ucet == null || moznost == null -> GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Žádný účet.")
            else -> null
        }
        if (chyba != null) {
            callback.onError(chyba)
        } else {
            val google = GetSignInWithGoogleOption.createFrom(moznost!!.credentialRetrievalData)
            val pover = GoogleIdTokenCredential.Builder().setId(ucet!!)
                .setIdToken("${google.serverClientId}:${google.nonce}").build()
            callback.onResult(GetCredentialResponse(Credential(pover.type, pover.data)))
        }
    }

    companion object {
        /** The Google account on the device; null for none. */
        var ucet: String? = "uzivatel@example.com"
        var zruseno = false
        /** The message of an error to answer with, or null. */
        var zprava: String? = null

        /** Back to one account and no errors; tests that change the stand-in call it after. */
        fun reset() {
            ucet = "uzivatel@example.com"
            zruseno = false
            zprava = null
        }
    }
}
