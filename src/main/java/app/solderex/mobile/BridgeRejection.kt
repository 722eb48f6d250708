package app.solderex.mobile

/**
 * Default text when no message is passed; callers tell failures apart by code.
 */
private const val DENIED = "Действие недоступно."

/** Отказ моста с кодом ошибки. */
class BridgeRejection(
    val code: String,
    message: String = DENIED,
) : Exception(message)
