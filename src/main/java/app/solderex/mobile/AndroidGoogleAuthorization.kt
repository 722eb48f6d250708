package app.solderex.mobile

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import app.solderex.core.GoogleAuthorizing
import app.solderex.core.GoogleProof
import app.solderex.core.SessionError
import app.solderex.core.SessionException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Authorizes through Credential Manager and Sign in with Google for the
 * current Activity, returning the Google ID token as a proof.
 */
class AndroidGoogleAuthorization(
    private val activity: () -> Activity?,
    private val serverClientId: String
) : GoogleAuthorizing {
    private var running: Job? = null

    /**
     * Signs in with Google for this Activity.
     *
     * @param nonce the one-time value bound into the Google authorization.
     * @throws SessionException when no Activity is available, when the
     *   request is cancelled, no credential provider can serve it or it
     *   fails, or when the response is not a valid Google ID credential.
     */
    override suspend fun authorize(nonce: String): GoogleProof {
        // The Activity is looked up per call; null means there is nothing to present the sign-in
        // UI on.
        val owner = activity() ?: throw SessionException(
            SessionError.UNCONFIGURED
        )
        val option = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()

        // Keeps the request cancellable through cancel(); Credential
        // Manager failures are translated into typed session errors.
        val result = supervisorScope {
            // Under supervisorScope a failing child does not cancel the scope, so the exception
            // reaches await() and the catches below.
            val call = async {
                CredentialManager.create(owner).getCredential(
                    owner,
                    request
                )
            }
            // Stored so cancel() can reach it; cancelling makes await() throw
            // CancellationException, which passes the catches untranslated.
            running = call
            try {
                call.await()
            } catch (cancellation: GetCredentialCancellationException) {
                throw SessionException(SessionError.CANCELLED)
            } catch (provider: GetCredentialProviderConfigurationException) {
                throw SessionException(SessionError.PROVIDER_UNAVAILABLE)
            } catch (failure: GetCredentialException) {
                throw SessionException(SessionError.AUTHENTICATION)
            } finally {
                // Clears the field only if it still holds this call, so a later authorize() that
                // replaced it keeps its own job cancellable.
                if (running === call) running = null
            }
        }

        val credential = result.credential
        // Only a Google ID token credential is accepted; any other credential type is an
        // authentication failure.
        if (
            credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw SessionException(SessionError.AUTHENTICATION)
        }
        // A credential of the right type whose data cannot be parsed is reported as
        // INVALID_RESPONSE, not AUTHENTICATION.
        val idToken = try {
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (failure: Exception) {
            throw SessionException(SessionError.INVALID_RESPONSE)
        }
        return GoogleProof(idToken)
    }

    /**
     * Cancels the in-flight Credential Manager request, if any.
     */
    override fun cancel() {
        running?.cancel()
        running = null
    }

    companion object {
        // The server client ID Credential Manager requests the Google ID
        // token for.
        private const val SERVER_CLIENT_ID: String =
            "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

        /** Whether a server client ID is configured. */
        val isConfigured: Boolean
            get() = SERVER_CLIENT_ID.isNotEmpty()

        /** Returns the configured authorization backend, or null. */
        fun configured(
            activity: () -> Activity?
        ): AndroidGoogleAuthorization? = if (isConfigured) {
            AndroidGoogleAuthorization(activity, SERVER_CLIENT_ID)
        } else {
            null
        }
    }
}
