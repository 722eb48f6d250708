/*
 * Connects a Capacitor web layer to a native session coordinator, exposing sign-in, restore,
 * refresh, revoke, guest start and login review as plugin methods. load builds the coordinator
 * once, from an HTTP API, keystore-backed blob stores for the refresh credential and guest key,
 * file-based retirement, and the Google and Telegram authorizers. Every plugin method runs its
 * suspend action through session, which maps any thrown error to one fixed message plus a session
 * error code.
 */
package app.solderex.mobile

import app.solderex.core.BlobCredentialStorage
import app.solderex.core.BlobGuestKeyStorage
import app.solderex.core.FileSessionRetirement
import app.solderex.core.HttpNativeSessionApi
import app.solderex.core.SessionCoordinator
import app.solderex.core.SessionError
import app.solderex.core.SessionException
import app.solderex.core.SessionProjection

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers

import org.json.JSONObject

@CapacitorPlugin(name = "SolderexNativeSession")
class SolderexNativeSessionPlugin : SolderexPlugin() {
  /**
   * Kept as a field so that handleOnResume can wake it; the lambda reads the current activity each
   * time it is called.
   */
  private val telegram = AndroidTelegramAuthorization { activity }
  private lateinit var coordinator: SessionCoordinator
  override fun load() {
    // Under noBackupFilesDir, the stored blobs are left out of Android backups.
    val root = File(context.noBackupFilesDir, "solderex-session")
    coordinator = SessionCoordinator(
      HttpNativeSessionApi("https://api.service.example"),
      BlobCredentialStorage(KeystoreBlobStore(File(root, "refresh.bin"), "app.solderex.mobile.hybrid.session")),
      FileSessionRetirement(root), Dispatchers.Main.immediate,
      BlobGuestKeyStorage(KeystoreBlobStore(File(root, "guest.bin"), "app.solderex.mobile.hybrid.guest")),
      AndroidGoogleAuthorization.configured { activity }, telegram,
    )
  }
  /**
   * reviewLogin passes its login and password keys here; the default pair reports the
   * AUTHENTICATION code.
   */
  private fun session(call: PluginCall, keys: Set<String> = emptySet(), action: suspend () -> JSObject) =
    perform(call, keys, FAILURE_MESSAGE to SessionError.AUTHENTICATION.code, { sessionFailure(it) }, action)
  private fun projection(value: SessionProjection) = js(value.toBridge())
  companion object {
    private const val FAILURE_MESSAGE = "Не удалось выполнить действие. Попробуйте снова или войдите заново."
    // A SessionException keeps its own error, and a cancellation becomes CANCELLED. Anything else
    // becomes INVALID_RESPONSE, and the message text is always the same.
    fun sessionFailure(error: Throwable) = FAILURE_MESSAGE to when (error) {
      is SessionException -> error.error
      is CancellationException -> SessionError.CANCELLED
      else -> SessionError.INVALID_RESPONSE
    }.code
  }
  // Apple sign-in is not configured on this platform.
  @PluginMethod fun signInWithApple(call: PluginCall) = session(call) { throw SessionException(SessionError.UNCONFIGURED) }
  @PluginMethod fun signInWithGoogle(call: PluginCall) = session(call) { projection(coordinator.signInWithGoogle()) }
  @PluginMethod fun signInWithTelegram(call: PluginCall) = session(call) { projection(coordinator.signInWithTelegram()) }
  @PluginMethod fun restoreSession(call: PluginCall) = session(call) {
    // With no stored session, the call resolves with session set to null rather than failing.
    val projectionValue = coordinator.restoreSession()?.let { projection(it) } ?: JSONObject.NULL
    js("session" to projectionValue)
  }
  @PluginMethod fun refreshSession(call: PluginCall) = session(call) { projection(coordinator.refreshSession()) }
  /**
   * Resolves with an empty object once revocation finishes.
   */
  @PluginMethod fun revokeSession(call: PluginCall) = session(call) { coordinator.revokeSession(); JSObject() }
  @PluginMethod fun cancelSignIn(call: PluginCall) = session(call) { coordinator.cancelSignIn(); JSObject() }
  @PluginMethod fun reviewLogin(call: PluginCall) = session(call, setOf("login", "password")) {
    // A missing login or password fails with AUTHENTICATION through sessionFailure.
    val login = call.getString("login") ?: throw SessionException(SessionError.AUTHENTICATION)
    val password = call.getString("password") ?: throw SessionException(SessionError.AUTHENTICATION)
    projection(coordinator.reviewLogin(login, password))
  }
  @PluginMethod fun startGuest(call: PluginCall) = session(call) { projection(coordinator.startGuest()) }
  /**
   * Lets the Telegram authorizer react when the activity returns to the foreground.
   */
  override fun handleOnResume() { super.handleOnResume(); telegram.wake() }
  /**
   * Guarded because this can run before load assigns the lateinit coordinator, which would
   * otherwise throw.
   */
  fun cancelForNavigation() { if (::coordinator.isInitialized) coordinator.cancelSignIn() }
}
