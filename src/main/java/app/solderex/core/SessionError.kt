package app.solderex.core

/** Session-boundary failures. The code is the wire form. */
enum class SessionError(val code: String) {
    UNCONFIGURED("UNCONFIGURED"),
    /**
     * The name and code differ here and at KEYCHAIN; the code string is the wire form.
     */
    AUTHENTICATION("AUTHENTICATION_REQUIRED"),
    CANCELLED("CANCELLED"),
    BUSY("BUSY"),
    NETWORK("NETWORK"),
    INVALID_RESPONSE("INVALID_RESPONSE"),
    KEYCHAIN("KEYCHAIN_UNAVAILABLE"),
    /** The refresh outcome is unknown. */
    REFRESH_UNCERTAIN("REFRESH_UNCERTAIN"),
    UNTRUSTED_ORIGIN("UNTRUSTED_ORIGIN"),
    EXPIRED("EXPIRED"),
    ACCOUNT_CLOSED("ACCOUNT_CLOSED"),
    PROVIDER_UNAVAILABLE("PROVIDER_UNAVAILABLE"),
}
