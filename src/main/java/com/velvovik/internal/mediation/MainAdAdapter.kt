/*
 * Runs the main mediation adapter, which loads a remote ad configuration and keeps per-format ad
 * slots in step with it. At construction it restores a cached, bundled or empty configuration.
 * initAds either reuses that data or sends a server request. applyRemoteConfig stores a new
 * configuration, applies its shared settings and observers, then calls run(), which finishes
 * initialization: tracking, early network init, rebuilding ad slots and Tenjin setup. Failures go
 * through onInitError and setInitError, and notifyInitListeners then reports the outcome to init
 * listeners on the posted thread.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorText
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.Logs
import com.velvovik.internal.SettingsParser
import com.velvovik.internal.Utils
import com.velvovik.internal.content.FormatSlot
import com.velvovik.internal.services.CasRequest
import com.velvovik.internal.services.RequestBuilder
import com.velvovik.internal.services.RequestJob
import com.velvovik.internal.services.Sdk
import com.velvovik.internal.services.ServiceHolder
import com.velvovik.internal.services.ServiceSettings
import com.velvovik.internal.services.TrackingService
import com.velvovik.mediation.core.AdInstance
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.AdRequestBanner
import com.velvovik.mediation.core.AdRequestFullScreen
import com.velvovik.mediation.core.AdRequestNative
import com.velvovik.mediation.core.AdRequestSimple
import com.velvovik.mediation.core.FormatRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.Threads
import java.io.File
import java.util.ArrayList
import org.json.JSONObject
import u0.AdError
import u0.InitListener
import u0.InitResult
import v0.Global

/**
 * Also a Runnable, so run() can be handed to Sdk.postponeInit and executed again later once the
 * deferred step is ready.
 */
internal class MainAdAdapter(context: Context, casId: String) : MediationAdapter(), Runnable {

    val casRequest = CasRequest(casId)
    val trackingService = TrackingService()

    /**
     * Read in run() for interstitial and rewarded autoload flags, and by notifyInitListeners,
     * which falls back to AdSettingsDefault while this is null.
     */
    var adSettings: AdSettings? = null

    /**
     * Message of the last reported init error. setInitError uses it to skip a repeated identical
     * message, and run() clears it on success.
     */
    private var lastError: String? = null
    /**
     * Once body creation throws, this stays true, so every later initAds call goes straight to the
     * default request body.
     */
    private var jsonFailed = false
    /**
     * Counts "Connection failed" errors across attempts and is never reset here, so the fallback
     * in onInitError applies from the third failure onward.
     */
    private var connectionRetries = 0

    private var initListeners: ArrayList<InitListener>? = null

    fun addInitListener(listener: InitListener) {
        (initListeners ?: ArrayList<InitListener>().also { initListeners = it }).add(listener)
    }

    /**
     * Indexed by AdFormat.typeIndex(). A slot is created lazily on first load and replaced as a
     * whole array in run() when a new configuration arrives.
     */
    private var adsByFormat = arrayOfNulls<AdSlot>(7)
    private val formatSlots = arrayOfNulls<FormatSlot>(7)

    /**
     * Same index as adsByFormat. Guarded by lock because disableConfiguration and run() may touch
     * it from different threads.
     */
    private val pendingLoaders = arrayOfNulls<ArrayList<ConfigInstance>?>(7)
    private val lock = Any()

    private val settingsHolder = ServiceSettings()
    private val serviceHolder = ServiceHolder()

    @JvmField
    var configData: ConfigData

    /**
     * Picks the first configuration that exists: the cache keyed by the hashed CAS id, then app
     * assets, then an empty ConfigData. In test mode the test config becomes the base and the
     * loaded data is merged into it.
     */
    init {
        val casIdHash = Utils.hash(casId)
        val appContext = context.applicationContext ?: context
        configData = ConfigStore.readCache(appContext, casIdHash, casId)
            ?: ConfigStore.readAssets(appContext, casIdHash, casId) ?: ConfigData()
        if (Sdk.isTestMode()) configData = ConfigStore.testConfig(casId).also { it.merge(configData) }

        config.assignId(casId)
        config.setNetworkName("Main")
        config.registerAdapter(33, this)
    }

    val casId: String
        get() = config.casId

    override fun getActivityClass(): Class<*> {
        return javaClass
    }

    override fun getAdapterVersion(): String {
        return "4.1.0"
    }

    override fun getSDKVersion(): String {
        return "4.1.0"
    }

    /**
     * Either applies configuration that is already usable, or starts a server request whose result
     * arrives asynchronously through RequestJob.
     */
    override fun initAds(request: MediationRequest) {
        // Validate ProGuard Rule
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Failed to find some required classes. " +
                        "Please ensure proguard rules have not been omitted from the build."
            )
        }

        try {
            // Calling wrap on JSONObject.NULL exercises a method that a replacement org.json
            // library may lack, so a throw here points to a conflicting implementation.
            JSONObject.wrap(JSONObject.NULL)
        } catch (error: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Detected non-Android core JSON library. " +
                        "Please double-check that none of your third party libraries include custom " +
                        "implementation of org.json.JSONObject." + ErrorText.format(error, StringBuilder(": "))
            )
        }

        // A test request whose CAS id has no dot skips the server entirely and runs with whatever
        // configuration is already held.
        if (request.isTestRequest() && !config.casId.contains('.')) {
            applyRemoteConfig(null)
            return
        }

        // State 2 is the value applyRemoteConfig stamps on server-parsed data, so configuration
        // read with that state is applied without a new request.
        if (configData.state == 2) {
            if (Global.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Remote configuration applied from cache")
            }
            applyRemoteConfig(null)
            return
        }

        val application = Sdk.contextProvider.getApplication()
        try {
            RequestBuilder(application, this).apply {
                // When the full body throws, the failure is logged and a default body is sent
                // instead, so the request still goes out.
                if (jsonFailed) createDefaultBody() else try {
                    createBody(application)
                } catch (e: Throwable) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "${this@MainAdAdapter.logTag}: Failed to create request body" + ": " + Log.getStackTraceString(e)
                    )
                    jsonFailed = true
                    createDefaultBody()
                }

                if (Global.settings.debugMode) logSource.run {
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag: Update Remote configuration")
                }

                // Launched on a background job, so initAds returns before any configuration
                // arrives.
                Threads.launch(RequestJob(requestBuilder, this, null, true))
            }
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Failed to create server request" +
                        ErrorText.format(e, StringBuilder(": "))
            )
            // If the request cannot even be built, init continues with the current configuration.
            // If the device is offline, applyRemoteConfig reports a connection error instead.
            applyRemoteConfig(null)
        }
    }

    override fun loadAd(request: AdRequestSimple): AdInstance? = getOrCreateAdapter(request, true)

    override fun loadAd(request: AdRequestBanner): AdInstance? = getOrCreateAdapter(request, true)

    override fun loadAd(request: AdRequestFullScreen): AdInstance? = getOrCreateAdapter(request, true)

    override fun loadAd(request: AdRequest): AdInstance? = getOrCreateAdapter(request, true)

    override fun loadAd(request: AdRequestNative): AdInstance? = getOrCreateAdapter(request, false)

    /**
     * The result is the cached slot for the format, or one freshly built from the current floors.
     * When createIfMissing is false (native), the isInitialized check is skipped, but a bad format
     * index still fails.
     */
    private fun getOrCreateAdapter(request: FormatRequest, createIfMissing: Boolean): AdSlot? {
        val formatIndex = request.format.typeIndex()

        // The && binds first, so this reads as (createIfMissing and not initialized) or index out
        // of range. Either case reports the stored init error, or NOT_READY when none is stored.
        if (createIfMissing && !isInitialized() || formatIndex >= adsByFormat.size) {
            request.onFailure(config.initError ?: AdError.NOT_READY)
            return null
        }

        // The factory may return null when the configuration has nothing for this format. The
        // fallback then reports error code 10 and caches nothing, so a later call tries the
        // factory again.
        return adsByFormat[request.format.typeIndex()] ?: AdSlotFactory.create(
            request.format,
            config.casId,
            configData,
            configData.floors[request.format.typeIndex()]
        ).also { adsByFormat[request.format.typeIndex()] = it }
            ?: run {
                request.onFailure(
                    AdError(
                        10,
                        "CAS Id '" + config.casId + "' has no configuration " +
                                "for the " + request.format.typeName() + " Ad format. "
                                + "Please contact our manager."
                    )
                )
                null
            }
    }

    /**
     * Completes initialization after a configuration has been applied. It may run more than once,
     * because each applyRemoteConfig call ends here.
     */
    override fun run() {
        // While init is postponed, this runnable is handed to Sdk and returns, so everything below
        // waits for a later run.
        if (Sdk.postponeInit(this)) {
            if (Global.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: postponed")
            }
            return
        }

        // If need wait for consent do make sure update
        if (Sdk.consentFlow.requestUpdate(configData)) {
            if (Sdk.postponeInit(this)) return
        }

        if (Sdk.isTestMode()) {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: complete (4.1.0) " +
                        "in TEST AD MODE '$casId'\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n" +
                        "Make sure you replace these test ad mode to FALSE before publishing your app.\n" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.println(
                Log.INFO, "CAS.AI",
                "$logTag: complete (4.1.0) for '$casId' from ${configData.source}"
            )
        }

        val tracking = trackingService
        // Common tracking params are built only when none exist yet, the tracking level is
        // nonzero, a server URL is set and test mode is off. Params built by an earlier run are
        // kept; in every other case they are set to empty.
        if (tracking.commonParams.length > 0) {
        } else if (tracking.trackingLevel == 0 ||
            tracking.serverUrl.length == 0 || Sdk.isTestMode()
        ) {
            tracking.commonParams = ""
        } else {
            val writer = JsonWriter()
            writer.begin(3, "{")
            writer.name("app_id")
            writer.value(config.casId)
            val country = Sdk.geoService.country ?: "--"
            writer.name("country")
            writer.value(country)
            val userInfo = Sdk.userInfo
            val advertisingId = userInfo.advertisingId
            if (advertisingId != null) {
                writer.name("advertising_id")
                writer.string(advertisingId)
            }
            writer.name("ad_id_tracking")
            writer.number(userInfo.adIdTracking)
            val abTest = settingsHolder.abTest
            if (abTest != null) {
                writer.name("abtest")
                writer.string(abTest)
            }
            writer.name("config_actual")
            writer.number(configData.state)
            writer.end("}", 3, 5)
            val buffer = writer.buffer
            // Keep the fields without the enclosing braces
            tracking.commonParams = buffer.substring(1, buffer.length - 1)

            val filesDir = Sdk.contextProvider.getApplication().filesDir
            tracking.casIdHash = Utils.hash(config.casId)
            // Both event files and the preference key carry the CAS id hash, so each CAS id keeps
            // its own event queue and counter.
            val fileSuffix = "_track_events_" + tracking.casIdHash + ".dat"
            tracking.eventsFile = File(filesDir, "cas$fileSuffix")
            tracking.tempEventsFile = File(filesDir, "cas_temp$fileSuffix")
            tracking.eventNumber = Sdk.getPreferences().getInt("cas_track_number" + tracking.casIdHash, 0)
            try {
                // Events left in the temp file by an interrupted run are read first, then the main
                // queue. A read failure is logged and does not stop the other read.
                TrackingService.readEvents(tracking.tempEventsFile, tracking.events)
            } catch (e: Throwable) {
                Logs.print(
                    "Tracking Service: Read events for last progress",
                    ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }
            try {
                TrackingService.readEvents(tracking.eventsFile, tracking.events)
            } catch (e: Throwable) {
                Logs.print(
                    "Tracking Service: Read events queue",
                    ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }
            tracking.nextTask(6)?.run()
        }

        synchronized(lock) {
            // Cleared under lock because disableConfiguration edits these lists concurrently.
            pendingLoaders.fill(null)
        }

        var index = 0
        // The position in networkSettings selects the AdNetwork, so index must advance for null
        // entries too. Only non-null entries get early init.
        configData.networkSettings.forEach {
            val adapter = it?.let { _ -> AdNetwork.byIndex(index).getAdapter(false) }
            if (adapter != null) adapter.earlyInit(false)
            index += 1
        }

        AdNetwork.byIndex(3).getAdapter(false).earlyInit(false)
        AdNetwork.byIndex(9).getAdapter(false).onUserPrivacyChanged(Sdk.consent)

        // Open the test suit of the network selected in the metadata.
        val networkTestSuit = Sdk.getMetadata("OpenTestSuit")
        if (networkTestSuit != null) {
            // The "OpenTestSuit" metadata value chooses a network, and that network is then
            // force-initialized early. The "cas" value opens its own suite through reflection and
            // leaves network null.
            val network = when (networkTestSuit) {
                "admob" -> AdNetwork.ADMOB
                "max" -> AdNetwork.MAX
                "is" -> AdNetwork.IRONSOURCE
                "cas" -> {
                    // Open CAS.AI Test Suit when available else cancel
                    try {
                        val testSuitClass = Class.forName("com.velvovik.testsuit.TestSuit")
                        val context = Sdk.contextProvider.getCurrentContext() ?: Sdk.contextProvider.getApplication()
                        testSuitClass.getMethod("open", Context::class.java, String::class.java)
                            .invoke(null, context, casId)
                    } catch (e: Throwable) {
                        Logs.print(
                            "Service: Open Test Suit failed",
                            ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    null
                }
                else -> null
            }

            if (network != null) {
                if (Global.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: " +
                            "${network.label} Begin early init for Test Suit")
                }
                network.getAdapter(false).earlyInit(true)
            }
        }

        // Create new ad slots
        adsByFormat = Array(adsByFormat.size) {
            adsByFormat[it]?.let { oldSlot ->
                val slot = AdSlotFactory.create(
                    oldSlot.format, config.casId, configData, configData.floors[oldSlot.format.typeIndex()]
                )
                if (slot != null) {
                    slot.callback = oldSlot.callback
                    slot.extras = oldSlot.extras
                    // Start loading
                    slot.startLoading()
                }
                oldSlot.callback = null

                // Destroy old wrappers
                for (wrapper in oldSlot.wrappers) wrapper.destroy()

                slot
            }
        }

        for (configInstance in configData.configs) configInstance.start()

        // After an earlier init error has cleared, the refresh interval is set back to 60000.
        if (lastError != null) {
            lastError = null
            config.setRefreshInterval(60000)
        }

        Sdk.tenjin?.let { tenjin ->
            val tenjinClass = Utils.findClass("com.tenjin.android.TenjinSDK")
            // When the Tenjin SDK class is absent, Sdk.tenjin is nulled, so no later code reaches
            // the service.
            if (tenjinClass == null) {
                if (Global.settings.debugMode) {
                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included")
                }
                // Null that reference avoiding call Service when SDK not included
                Sdk.tenjin = null
                return@let
            }
            val tenjinInstance = tenjin.getInstance(tenjinClass) ?: return@let

            try {
                settingsHolder.abTest?.let { test ->
                    val testIndex = test.indexOf("-")
                    if (testIndex != -1) {
                        test.substring(testIndex + 1).toIntOrNull()?.let { subversion ->
                            if (Global.settings.debugMode) {
                                Log.println(
                                    Log.DEBUG,
                                    "CAS.AI",
                                    "Tenjin Service: " +
                                            "Append app subversion: $subversion"
                                )
                            }
                            val appendAppSubversion = tenjinClass.getMethod(
                                "appendAppSubversion",
                                Int::class.javaPrimitiveType
                            )
                            appendAppSubversion.invoke(tenjinInstance, subversion)
                        }
                    }
                }
            } catch (e: Throwable) {
                Logs.print(
                    "Tenjin Service: Failed to set A/B test subversion",
                    ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }

            if (tenjin.apiKey == null) return@let

            try {
                if (config.getBoolean("tenjin_set_consent")) {
                    val consent = Sdk.consent
                    // Opt in only when consent status is not 1 and the consent for network 33 is
                    // not explicitly false. Otherwise the remote "tenjin_opt_out_list" decides.
                    if (consent.status != 1 && consent.getConsent(33) != false) {
                        tenjinClass.getMethod("optIn").invoke(tenjinInstance)
                    } else {
                        val outList = config.getString("tenjin_opt_out_list")
                        when (outList) {
                            null -> {
                                // With no list configured, three default parameters are opted out.
                                val list = arrayOf("advertising_id", "limit_ad_tracking", "imei")
                                tenjinClass.getMethod("optOutParams",
                                    Array<String>::class.java)
                                    .invoke(tenjin.cachedInstance, list)
                            }
                            "none" -> tenjinClass.getMethod("optIn").invoke(tenjinInstance)
                            "all" -> tenjinClass.getMethod("optOut").invoke(tenjinInstance)
                            else -> {
                                // A custom list is comma separated. For example,
                                // "imei,limit_ad_tracking" becomes two parameter names, with
                                // spaces kept as given.
                                val list = outList.split(',')
                                tenjinClass.getMethod("optOutParams",
                                    Array<String>::class.java).invoke(tenjin.cachedInstance, list.toTypedArray())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Logs.print(
                    "Tenjin Service: Failed to set User consent",
                    ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }

            try {
                val value = config.getBoolean("tenjin_cache")
                tenjinClass.getMethod("setCacheEventSetting", Boolean::class.javaObjectType)
                    .invoke(tenjinInstance, value)
            } catch (e: Throwable) {
                Logs.print(
                    "Tenjin Service: Failed to setCacheEventSetting",
                    ErrorText.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
            }
            tenjin.start()
        }

        // Success is reported before the autoload flags and the listener notification.
        initRequest.onSuccess()
        adSettings?.let {
            val enabled = Global.settings.loadingMode() != 5
            // Bit 1 of flags enables interstitial autoload and bit 2 enables rewarded autoload.
            // For example, flags 6 (binary 110) enables both and flags 2 enables only
            // interstitial. Loading mode 5 turns both off.
            it.interstitialManager.setAutoload(enabled && (it.flags shr 1) and 1 == 1)
            it.rewardedManager.setAutoload(enabled && (it.flags shr 2) and 1 == 1)
        }
        // A null message clears lastError and still notifies listeners, which is how a successful
        // init reaches them.
        setInitError(null, null)
    }

    /**
     * Applies configuration to a network adapter, then initializes it when forced or when
     * "early_init" equals 1. The default is 1 for network type 3 and 0 otherwise. Adapters without
     * networkInfo and the empty placeholder are skipped.
     */
    private fun MediationAdapter.earlyInit(force: Boolean) {
        if (this === MediationAdapters.empty) return
        config.applyConfig(configData, null)
        if (config.networkInfo != null && (force || config.getInt("early_init",
                if (config.networkType == 3) 1 else 0) == 1)) {
            config.createInitConfig(
                this@MainAdAdapter.casId,
                null
            )?.initialize()
        }
    }

    /**
     * Drops the configuration from the format's pending list under lock and logs a warning.
     */
    fun disableConfiguration(format: AdFormat, config: ConfigInstance) {
        synchronized(lock) { pendingLoaders[format.typeIndex()]?.remove(config) }
        Log.println(
            Log.WARN, "CAS.AI",
            "$logTag: ${config.identifier} configuration disabled as invalid"
        )
    }

    /**
     * Maps server error strings to outcomes. Falling back to applyRemoteConfig(null) means
     * continuing with stored configuration when it has configs.
     */
    fun onInitError(error: String) {
        when (error) {
            "Server error" -> if (configData.configs.isEmpty()) setInitError(AdError(0, error), error)
            else applyRemoteConfig(null)
            "Bad internet" -> setInitError(AdError.CONNECTION_ERROR, "Connection failed")
            "Connection failed" -> {
                // Trace: the first and second failures (counter 1, 2) report a connection error.
                // The third (counter 3) falls back to stored configs, or fails with code 0 if
                // there are none.
                connectionRetries++
                if (connectionRetries < 3) setInitError(
                    AdError.CONNECTION_ERROR,
                    error
                ) else if (configData.configs.isEmpty())
                    setInitError(
                        AdError(
                            0,
                            error
                        ), error
                    )
                else applyRemoteConfig(null)
            }
            else -> {
                if (error == "Not registered ID") {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        "$logTag: CAS ID is not registered in system: ${config.casId}"
                    )
                }
                setInitError(AdError(10, error), error)
            }
        }
    }

    /**
     * A non-null object replaces the configuration, or merges into it in test mode. A null object
     * keeps the current data but requires a connection. Both paths then apply settings and end in
     * run().
     */
    fun applyRemoteConfig(json: JSONObject?) {
        if (json != null) {
            if (Global.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply new remote configuration")
            }
            ConfigData(json, config.casId).also {
                it.state = 2
                if (Sdk.isTestMode()) {
                    configData.merge(it)
                } else {
                    configData = it
                }
            }
        } else if (!Sdk.network.isConnected()) {
            // Returns before run(), so nothing is applied while offline with no new configuration.
            setInitError(AdError.CONNECTION_ERROR, "Connection failed")
            return
        }

        configData.pendingJson?.let { configJSON ->
            synchronized(config.lock) {
                config.mainConfig = configJSON.optJSONObject("mainConfig")?.let {
                    SettingsParser.parse(
                        it
                    )
                }
            }
            Utils.getStringArray(configJSON, "pausedNets")?.asIterable()?.let {
                AdNetwork.disableNetworks(
                    it,
                    "Remote config"
                )
            }
        }

        Sdk.getMetadata("disableMediationSources")?.let {
            AdNetwork.disableNetworks(
                it.split(','),
                "Metadata"
            )
        }

        // -1 is the default meaning "leave the IO pool as is". Any count of 0 or above replaces
        // its core pool size.
        config.getInt("io_threads", -1).let { count ->
            if (count > -1) Threads.ioExecutor().corePoolSize = count
        }

        Global.settings.let {
            // Each observer attaches in this order before run(), so settings, user info, geo,
            // consent and tracking are ready when run() reads them.
            arrayOf<InitObserver>(
                it as AdsSettingsImpl,
                Sdk.userInfo,
                Sdk.geoService,
                Sdk.consent,
                settingsHolder,
                serviceHolder,
                trackingService,
                casRequest
            )
        }.forEach { it.attachTo(this) }

        Sdk.tenjin?.attachTo(this)
        // Cleared so the same pending JSON is not parsed again on a later call.
        configData.pendingJson = null
        run()
    }

    /**
     * An error is always passed to initRequest, even when it repeats the last message. A repeated
     * message stops here, before logging, the consent status change and listener notification.
     */
    private fun setInitError(error: AdError?, message: String?) {
        if (error != null) initRequest.onFailure(error)

        if (message != null && lastError == message) return
        lastError = message

        if (message != null) {
            if (Global.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "$logTag: $message"
                )
            }
            val consent = Sdk.consentFlow
            // Consent flow status 11 marks init as failed, and notifyInitListeners uses the same
            // value when lastError is set.
            consent.setStatus(11, consent.consentInfo?.toResult())
        }

        if (initListeners == null) return
        // Listeners are notified on the thread Threads.post uses, not on the caller's thread.
        Threads.post { notifyInitListeners(this) }
    }

    companion object {
        /**
         * Builds one InitResult from the adapter's current state and delivers it to every
         * listener.
         */
        private fun notifyInitListeners(adapter: MainAdAdapter) {
            val listeners = adapter.initListeners ?: return

            val consent = Sdk.consent
            // The consent-required flag needs all three: consent status not 1, consent flow status
            // at most 3, and either consent or opt-out required.
            val initResult = InitResult(
                adapter.lastError,
                adapter.adSettings ?: AdSettingsDefault(adapter.casId),
                adapter.configData.source,
                consent.status != 1 &&
                        Sdk.consentFlow.status <= 3 &&
                        (consent.requiresConsent() || consent.requiresOptOut()),
                if (adapter.lastError != null) 11 else Sdk.consentFlow.status
            )
            for (listener in listeners) {
                // Each listener is wrapped separately, so one throwing listener does not stop the
                // rest.
                try {
                    listener.onInitialized(initResult)
                } catch (th: Throwable) {
                    Log.println(
                        Log.ERROR, "CAS.AI",
                        "${adapter.logTag}: Init listener" + ErrorText.format(th, StringBuilder(": "))
                    )
                }
            }
            // Listeners are kept after an error, so they hear again once a later init succeeds.
            if (initResult.error() == null) adapter.initListeners = null
        }
    }
}
