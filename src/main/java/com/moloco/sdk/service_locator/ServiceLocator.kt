/*
 * Wires the SDK's services together as a hand-built dependency graph. Nested objects group related
 * dependencies, and each member either holds a lazily built single instance or is a create
 * function that builds a new one per call. A lazy pulls its own dependencies from sibling objects
 * on first access, so touching one member, such as MediaLocator.mediaPlayer, can build the config
 * store, timer, error reporter and HTTP client in a chain. Most members read the Android context
 * through AndroidContext.get(), so that holder has to be set before any of them is first used.
 * Outside the lazies, the only mutable state is the cached Sdk in InitLocator.
 */
package com.moloco.sdk.service_locator

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.moloco.sdk.SdkConfig
import com.moloco.sdk.internal.Sdk
import com.moloco.sdk.internal.SdkImpl
import com.moloco.sdk.internal.SettingsStore
import com.moloco.sdk.internal.SettingsStoreImpl
import com.moloco.sdk.internal.android_context.AndroidContext
import com.moloco.sdk.internal.error.ErrorReporter
import com.moloco.sdk.internal.error.ErrorReporterImpl
import com.moloco.sdk.internal.error.api.ErrorApi
import com.moloco.sdk.internal.error.crash.CrashEventHandler
import com.moloco.sdk.internal.error.crash.CrashReporter
import com.moloco.sdk.internal.error.crash.CrashReporterImpl
import com.moloco.sdk.internal.error.crash.filters.CrashFilter
import com.moloco.sdk.service_locator.HttpClientFactory
import com.moloco.sdk.internal.ilrd.IlrdReporter
import com.moloco.sdk.internal.scheduling.AppDispatchers
import com.moloco.sdk.internal.services.AppInfo
import com.moloco.sdk.internal.services.AppInfoImpl
import com.moloco.sdk.internal.services.Cache
import com.moloco.sdk.internal.services.CacheImpl
import com.moloco.sdk.internal.services.Connectivity
import com.moloco.sdk.internal.services.ConnectivityImpl
import com.moloco.sdk.internal.services.DeviceInfo
import com.moloco.sdk.internal.services.DeviceInfoImpl
import com.moloco.sdk.internal.services.EventBus
import com.moloco.sdk.internal.services.EventBusImpl
import com.moloco.sdk.internal.services.LifecycleListener
import com.moloco.sdk.internal.services.LifecycleListenerImpl
import com.moloco.sdk.internal.services.Logger
import com.moloco.sdk.internal.services.LoggerImpl
import com.moloco.sdk.internal.services.PreferencesStore
import com.moloco.sdk.internal.services.PreferencesStoreImpl
import com.moloco.sdk.internal.services.RequestFactory
import com.moloco.sdk.internal.services.RequestFactoryImpl
import com.moloco.sdk.internal.services.RequestQueue
import com.moloco.sdk.internal.services.RequestQueueImpl
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.Storage
import com.moloco.sdk.internal.services.StorageImpl
import com.moloco.sdk.internal.services.Timer
import com.moloco.sdk.internal.services.TimerImpl
import com.moloco.sdk.internal.services.Transport
import com.moloco.sdk.internal.services.TransportImpl
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import com.moloco.sdk.internal.services.analytics.AnalyticsServiceImpl
import com.moloco.sdk.internal.services.config.ConfigStore
import com.moloco.sdk.internal.services.config.ConfigStoreImpl
import com.moloco.sdk.internal.services.events.EventRecorderImpl
import com.moloco.sdk.internal.services.events.EventsServiceImpl
import com.moloco.sdk.internal.services.init.InitApi
import com.moloco.sdk.internal.services.init.InitApiImpl
import com.moloco.sdk.internal.services.init.InitClient
import com.moloco.sdk.internal.services.init.InitClientImpl
import com.moloco.sdk.internal.services.init.InitManager
import com.moloco.sdk.internal.services.init.InitManagerImpl
import com.moloco.sdk.internal.services.init.InitStore
import com.moloco.sdk.internal.services.proto.ProtoCodec
import com.moloco.sdk.internal.services.proto.ProtoCodecImpl
import com.moloco.sdk.internal.services.usertracker.UserIdProvider
import com.moloco.sdk.internal.services.usertracker.UserTracker
import com.moloco.sdk.internal.services.usertracker.UserTrackerImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.internal.services.usertracker.UserTrackerStore
import com.moloco.sdk.internal.services.usertracker.UserTrackerStoreImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.RenderEngine
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.RenderEngineImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Renderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.RendererFactory
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.Sender
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.SenderImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaCache
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaConfig
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaConfigDefaults
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaDownloader
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaPlayerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaStore
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.EventRecorder
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.EventsService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentStorage
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentStorageImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransport
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentTransports
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Suppresses the lint warning about a static object reaching a Context. The context is read
 * through a getter, but the services built below receive it when they are constructed.
 */
@SuppressLint("StaticFieldLeak")
object ServiceLocator {
    /**
     * This is a getter, not a stored field: each read calls AndroidContext.get() again, while a
     * lazy that reads it keeps using whatever value it got on its first access.
     */
    val context: Context get() = AndroidContext.get()

    // Services Component
    object ServicesLocator {
        // Kotlin's default lazy synchronizes its initializer, so each service here is built at
        // most once per process even if several threads access it first at the same time. If an
        // initializer throws, the next access runs it again.
        val storage: Storage by lazy { StorageImpl(context) }

        val requestQueue: RequestQueue by lazy { RequestQueueImpl(context) }

        val timer: Timer by lazy { TimerImpl(context) }

        val appInfo: AppInfo by lazy { AppInfoImpl(context) }

        val cache: Cache by lazy { CacheImpl(context) }

        val eventBus: EventBus by lazy { EventBusImpl(context) }

        val logger: Logger by lazy { LoggerImpl(context) }
    }

    // System Component
    object SystemLocator {
        /**
         * Builds a fresh Transport on every call, with its own Sender and its own EventsService
         * from EventsLocator. Nothing here caches the result.
         */
        fun createTransport(): Transport {
            return TransportImpl(
                createSender(),
                EventsLocator.createEventsService()
            )
        }

        fun createSender(): Sender {
            return SenderImpl(context)
        }

        fun createRenderEngine(): RenderEngine {
            return RenderEngineImpl()
        }

        val requestFactory: RequestFactory by lazy { RequestFactoryImpl() }

        /**
         * If getSystemService returns null, the cast to the non-null ActivityManager type throws,
         * and the lazy runs again on the next access.
         */
        val activityManager: ActivityManager by lazy {
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        }

        val deviceInfo: DeviceInfo by lazy { DeviceInfoImpl(context) }

        val settingsStore: SettingsStore by lazy { SettingsStoreImpl() }

        val protoCodec: ProtoCodec by lazy { ProtoCodecImpl() }
    }

    // Media Component
    object MediaLocator {
        /**
         * Resolved once, on first access, from ConfigLocator.config through getOrDefault, with
         * MediaConfigDefaults.defaultConfig as the fallback. The result is kept for the life of
         * the process, so later changes to the config store do not reach it.
         */
        val mediaConfig: MediaConfig by lazy {
            ConfigLocator.config.getOrDefault(MediaConfig::class.java, MediaConfigDefaults.defaultConfig)
        }

        /**
         * The store and the downloader share the same timer, error reporter and HTTP client. First
         * access to the player therefore also builds those lazies and the config store they depend
         * on.
         */
        val mediaPlayer: MediaPlayer by lazy {
            val store = MediaStore(
                mediaConfig,
                ServicesLocator.timer,
                AnalyticsLocator.errorReporter,
                NetworkLocator.httpClient
            )

            return@lazy MediaPlayerImpl(
                mediaConfig,
                MediaDownloader(
                    ServicesLocator.timer,
                    AnalyticsLocator.errorReporter,
                    NetworkLocator.httpClient
                ),
                store,
                MediaCache(
                    context,
                    "com.moloco.sdk.xenoss.sdkdevkit.android.cache"
                )
            )
        }
    }

    // Network Component
    object NetworkLocator {
        /**
         * Built from the results of invoking the shared storage and event bus. MediaLocator and
         * InitLocator both reuse this one client.
         */
        val httpClient: HttpClient by lazy {
            HttpClientFactory.create(
                ServicesLocator.storage.invoke(),
                ServicesLocator.eventBus.invoke()
            )
        }

        val connectivity: Connectivity by lazy {
            ConnectivityImpl(context, ServicesLocator.eventBus)
        }

        val persistentStorage: PersistentStorage by lazy {
            PersistentStorageImpl(context)
        }

        /**
         * This is the single persistent transport over persistentStorage. The error reporter,
         * crash reporter and initApi each take a transport from PersistentTransports.create()
         * instead of this one.
         */
        val persistentTransport: PersistentTransport by lazy {
            PersistentTransport.create(persistentStorage)
        }
    }

    // Analytics Component
    object AnalyticsLocator {
        /**
         * Receives a new EventsService from createEventsService, distinct from the ones given to
         * each Transport and Sdk. The shared eventRecorder reaches it twice: once directly and
         * once inside that events service.
         */
        val analyticsService: AnalyticsService by lazy {
            AnalyticsServiceImpl(
                NetworkLocator.persistentTransport,
                EventsLocator.createEventsService(),
                EventsLocator.eventRecorder
            )
        }

        /**
         * First access binds analyticsListener to the process-wide lifecycle from
         * ProcessLifecycleOwner. That in turn builds analyticsService and the persistent
         * transport.
         */
        val tracker: LifecycleListener by lazy {
            LifecycleListenerImpl(
                ProcessLifecycleOwner.get().lifecycle,
                analyticsListener
            )
        }

        /**
         * Reads the shared config store and sends through an ErrorApi of its own. The crash
         * reporter builds a second, separate ErrorApi with the same request factory.
         */
        val errorReporter: ErrorReporter by lazy {
            ErrorReporterImpl(
                ConfigLocator.config,
                ErrorApi(SystemLocator.requestFactory, PersistentTransports.create())
            )
        }

        val ilrdReporter: IlrdReporter by lazy {
            IlrdReporter(context)
        }

        val analyticsListener: SingleObserverBackgroundThenForegroundAnalyticsListener by lazy {
            SingleObserverBackgroundThenForegroundAnalyticsListener(
                analyticsService,
                SystemLocator.requestFactory
            )
        }
    }

    // Init Component
    object InitLocator {
        /**
         * Sends init requests over the shared HTTP client with a 3000 ms timeout. The SDK version
         * string here is a separate literal from the one in createEventsService, so changing one
         * does not change the other.
         */
        val initRequester: InitClient by lazy {
            InitClientImpl(
                eventBus = ServicesLocator.eventBus,
                storage = ServicesLocator.storage,
                userTrackerState = EventsLocator.userTrackerState,
                sdkVersion = "3.10.0",
                baseUrl = "https://sdk-init.example/v2/init",
                timeoutMs = 3000L,
                httpClient = NetworkLocator.httpClient
            )
        }

        /**
         * Despite its name, this holds the InitManager. The store it wraps keeps its data in the
         * moloco_sdk_init_cache preferences file, apart from PreferencesLocator's file. The scope
         * runs on the IO dispatcher under a SupervisorJob, so one failed child coroutine does not
         * cancel the others.
         */
        val initStore: InitManager by lazy {
            InitManagerImpl(
                initRequester = initRequester,
                initStore = InitStore.create(
                    context.getSharedPreferences("moloco_sdk_init_cache", Context.MODE_PRIVATE)
                ),
                coroutineScope = CoroutineScope(AppDispatchers.get().io + SupervisorJob())
            )
        }

        // Double-checked locking implementation
        @Volatile
        private var initService: Sdk? = null

        fun getOrCreateSdk(initResponse: SdkConfig): Sdk {
            // The second null check, inside synchronized, stops two threads that both saw null
            // from each building an SdkImpl.
            return initService ?: synchronized(this) {
                initService ?: SdkImpl(
                    sdkConfig = initResponse,
                    eventsService = EventsLocator.createEventsService(),
                    transport = SystemLocator.createTransport()
                ).also {
                    initService = it
                }
            }
        }

        /**
         * Kept separate from initRequester: this one reports to its own endpoint through a
         * persistent transport rather than through the HTTP client.
         */
        val initApi: InitApi by lazy {
            InitApiImpl(
                baseUrl = "https://sdk-metrics.example/v1/tracking/init",
                transport = PersistentTransports.create()
            )
        }
    }

    // Renderer Component
    object RendererLocator {
        /**
         * Each call returns a new Renderer, but every renderer shares the single media player and
         * error reporter.
         */
        fun createRenderer(): Renderer {
            return RendererFactory.create(MediaLocator.mediaPlayer, AnalyticsLocator.errorReporter)
        }
    }

    // Config Component
    object ConfigLocator {
        /**
         * Read by both the error reporter and the media config, so it is built as soon as either
         * of them is first used.
         */
        val config: ConfigStore by lazy {
            ConfigStoreImpl()
        }
    }

    // Crash Component
    object CrashLocator {
        val crashReporter: CrashReporter by lazy {
            val filters = listOf(CrashFilter())
            // The handler is given a one-element filter list and an ErrorApi of its own, not the
            // one inside AnalyticsLocator.errorReporter.
            val crashEventHandler = CrashEventHandler(
                crashFilters = filters,
                errorApi = ErrorApi(
                    requestFactory = SystemLocator.requestFactory,
                    transport = PersistentTransports.create()
                )
            )
            CrashReporterImpl(crashEventHandler)
        }
    }

    // Events Component
    object EventsLocator {
        /**
         * Returns a new EventsServiceImpl on every call, though each one is wired to the same
         * lazily built storage, connectivity, event bus, logger, user tracking, device info, codec
         * and recorder. In this object graph its callers are createTransport, analyticsService and
         * getOrCreateSdk.
         */
        fun createEventsService(): EventsService {
            return EventsServiceImpl(
                storage = ServicesLocator.storage,
                connectivity = NetworkLocator.connectivity,
                eventBus = ServicesLocator.eventBus,
                logger = ServicesLocator.logger,
                userTrackerState = userTrackerState,
                deviceInfo = SystemLocator.deviceInfo,
                protoCodec = SystemLocator.protoCodec,
                eventRecorder = eventRecorder,
                sdkVersion = "3.10.0"
            )
        }

        val eventRecorder: EventRecorder by lazy {
            EventRecorderImpl()
        }

        // Create a single UserTracker instance
        val userTracker: UserTracker by lazy {
            UserTrackerImpl(PreferencesLocator.preferences)
        }

        // Provide the UserTrackerState from UserTracker
        val userTrackerState: UserIdProvider by lazy {
            // Pairs a fresh store from createUserTracker with the shared userTracker. Because this
            // member is lazy, that factory runs only once on this path.
            UserTrackerService(
                createUserTracker(),
                userTracker
            )
        }

        /**
         * Returns a new store on each call. Only the userTrackerState lazy calls it here.
         */
        fun createUserTracker(): UserTrackerStore {
            return UserTrackerStoreImpl()
        }
    }

    object PreferencesLocator {
        /**
         * User preferences live in the moloco_sdk_preferences file, separate from the init cache
         * file that InitLocator uses.
         */
        val preferences: PreferencesStore by lazy {
            PreferencesStoreImpl(context.getSharedPreferences("moloco_sdk_preferences", Context.MODE_PRIVATE))
        }
    }
}
