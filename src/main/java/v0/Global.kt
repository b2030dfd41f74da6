package v0

import com.velvovik.internal.mediation.AdSettings
import com.velvovik.internal.mediation.AdsSettingsImpl

object Global {
    /** The app wide ad settings; MainAdAdapter attaches them as an init observer. */
    @JvmField
    var settings: AdSettings = AdsSettingsImpl()
}
