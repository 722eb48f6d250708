// Stand-in for the device's credential service with a signed-in Google account, which Robolectric
// lacks (its binder never answers). Registered as the "credential" system service, it answers a Sign
// in with Google request with a Google ID token credential bound to the requested nonce and signed
// with the key the account server stand-in checks. Credential Manager and the app run for real.
package app.solderex.host

import android.credentials.Credential
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.lang.reflect.Proxy
import java.util.Base64
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

object CredentialService {
    const val GOOGLE_SUBJECT = "104857600000000000001"
    const val GOOGLE_EMAIL = "owner@example.com"

    /** Registers the service; call before the app first asks for it. */
    fun install() {
        val service = Proxy.newProxyInstance(ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { proxy, method, args ->
            when (method.name) {
                "executeGetCredential" -> answer(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback).let { null }
                "asBinder" -> null
                "toString" -> "CredentialService"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> throw UnsupportedOperationException(method.name)
            }
        } as ICredentialManager
        ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java, service)
    }

    private fun answer(request: GetCredentialRequest, callback: IGetCredentialCallback) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?: return callback.onError("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", "no Google account option")
        val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", google.serverClientId)
            .put("sub", GOOGLE_SUBJECT).put("email", GOOGLE_EMAIL).put("nonce", google.nonce)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())
        val idToken = payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(AccountServer.sign(payload))
        val credential = GoogleIdTokenCredential.Builder().setId(GOOGLE_EMAIL).setIdToken(idToken).build()
        callback.onResponse(GetCredentialResponse(Credential(credential.type, credential.data)))
    }
}
