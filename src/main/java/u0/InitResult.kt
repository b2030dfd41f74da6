package u0

import com.velvovik.internal.mediation.AdSettings

/**
 * What an init listener hears: the error message (null on success), the ad settings, where the
 * configuration came from, whether consent is still required, and the consent flow status.
 */
class InitResult(
    private val error: String?,
    val adSettings: AdSettings,
    val source: String,
    val consentRequired: Boolean,
    val status: Int
) {
    fun error(): String? = error

    override fun toString(): String =
        "InitResult(error=$error, source=$source, consentRequired=$consentRequired, status=$status)"
}
