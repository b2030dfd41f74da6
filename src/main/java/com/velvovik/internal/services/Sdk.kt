package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.velvovik.internal.mediation.ConfigData
import com.velvovik.internal.mediation.InitObserver
import com.velvovik.internal.mediation.MainAdAdapter
import java.util.Locale

/** The SDK wide services that the mediation reads. */
internal object Sdk {
    @Volatile
    var testMode = false

    fun isTestMode(): Boolean = testMode

    val contextProvider = ContextProvider()
    val consentFlow = ConsentFlow()
    val geoService = GeoService()
    val userInfo = UserInfo()
    val consent = Consent()
    val network = Network()

    /** Null once the Tenjin SDK is found missing. */
    @Volatile
    var tenjin: TenjinService? = TenjinService()

    private val postponed = ArrayList<Runnable>()

    /** True, and the task kept for later, while no application is attached. */
    fun postponeInit(task: Runnable): Boolean = synchronized(postponed) {
        if (contextProvider.attached != null) return false
        if (!postponed.contains(task)) postponed.add(task)
        true
    }

    fun getPreferences(): SharedPreferences =
        contextProvider.getApplication().getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /** The app's meta-data value of that name, else the system property. */
    fun getMetadata(name: String): String? {
        val app = contextProvider.attached
        val value = try {
            app?.packageManager?.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)?.metaData?.get(name)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return value?.toString() ?: System.getProperty(name)
    }

    class ContextProvider {
        @Volatile
        var attached: Application? = null
            private set

        /** Attaches the app and runs the init that waited for it. */
        fun attach(app: Application) {
            attached = app
            val tasks = synchronized(postponed) { postponed.toList().also { postponed.clear() } }
            for (task in tasks) task.run()
        }

        fun getApplication(): Application = attached ?: throw IllegalStateException("Application not attached")

        /** No activity is tracked, so the current context is the app's. */
        fun getCurrentContext(): Context? = attached
    }

    /** The consent form flow: 0 not shown yet; 11 marks a failed init. */
    class ConsentFlow {
        @Volatile
        var status = 0
            private set
        var consentInfo: ConsentInfo? = null
            private set

        /** True when the consent form must still be shown before the networks start. */
        fun requestUpdate(data: ConfigData): Boolean = status == 0 && consent.requiresConsent()

        fun setStatus(status: Int, result: ConsentInfo?) {
            this.status = status
            consentInfo = result
        }
    }

    class ConsentInfo(val status: Int) {
        fun toResult(): ConsentInfo = ConsentInfo(status)
    }

    /** The user's consent: 0 unknown, 1 denied, 2 given; and whether the region asks for it. */
    class Consent : InitObserver {
        @Volatile
        var status = 0
        private var consentRequired = false
        private var optOutRequired = false

        fun getConsent(network: Int): Boolean? = when (status) {
            1 -> false
            2 -> true
            else -> null
        }

        fun requiresConsent(): Boolean = consentRequired

        fun requiresOptOut(): Boolean = optOutRequired

        override fun attachTo(adapter: MainAdAdapter) {
            consentRequired = adapter.config.getBoolean("consent_required")
            optOutRequired = adapter.config.getBoolean("opt_out_required")
        }
    }

    class GeoService : InitObserver {
        @Volatile
        var country: String? = null
            private set

        /** The country that the server found, else the device's. */
        override fun attachTo(adapter: MainAdAdapter) {
            country = adapter.configData.pendingJson?.optString("country")?.takeIf { it.isNotEmpty() }
                ?: country ?: Locale.getDefault().country.takeIf { it.isNotEmpty() }
        }
    }

    /** Without Google Play services there is no advertising id; tracking is then unknown (0). */
    class UserInfo : InitObserver {
        var advertisingId: String? = null
            private set
        var adIdTracking = 0
            private set

        override fun attachTo(adapter: MainAdAdapter) {}
    }

    class Network {
        fun isConnected(): Boolean {
            val manager = contextProvider.attached?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            @Suppress("DEPRECATION")
            return manager?.activeNetworkInfo?.isConnected == true
        }
    }
}
