package u0

/**
 * The one error type of the library: a code and a message. Code 0 is a server side failure and
 * 10 a configuration one, as MainAdAdapter reports them.
 */
class AdError(val code: Int, val message: String) {

    override fun toString(): String = "AdError($code): $message"

    companion object {
        @JvmField
        val NOT_READY = AdError(1, "Not initialized")

        @JvmField
        val CONNECTION_ERROR = AdError(2, "Connection error")
    }
}
