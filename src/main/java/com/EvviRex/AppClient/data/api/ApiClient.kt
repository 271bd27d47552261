/*
 * Builds one Retrofit ApiService for the current base URL and bearer token, keeps it, and rebuilds
 * it on the next read of service after setBaseUrl, setToken or clearToken clears it. init should
 * run before the first read so the 10 MB disk cache gets attached; otherwise that client has no
 * cache. A base URL must be set first, because Retrofit cannot parse the empty default. Requests
 * pass the auth interceptor, which adds the Bearer header and reports 401s on unauthorizedEvent.
 * They then pass the logging interceptor, and GET responses are made cacheable for 60 s.
 */
package com.EvviRex.AppClient.data.api

import android.content.Context
import com.EvviRex.AppClient.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * The cached service, where null means the next service read builds a new one. Its getter and
     * every setter that clears it are synchronized.
     */
    @Volatile
    private var apiService: ApiService? = null
    private var cache: Cache? = null
    /**
     * An empty string means requests go out without an Authorization header, and 401s are not
     * reported.
     */
    private var token: String = ""

    // Un-authenticated event shared across the app.
    // Emitted whenever an authenticated request gets a 401 from the server.
    private val _unauthorizedEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, only collectors active at the moment of a 401 see it. The one-slot buffer
     * lets tryEmit in the interceptor succeed without suspending, and further 401s while that slot
     * is full are dropped.
     */
    val unauthorizedEvent: SharedFlow<Unit> = _unauthorizedEvent

    private var baseUrl: String = ""

    fun init(context: Context) {
        val cacheDir = File(context.cacheDir, "http_cache")
        cache = Cache(cacheDir, 10L * 1024L * 1024L) // 10 MB
    }

    @Synchronized
    fun setBaseUrl(url: String) {
        val cleanUrl = url.trimEnd('/') + "/"
        if (cleanUrl != baseUrl) {
            baseUrl = cleanUrl
            apiService = null
        }
    }

    @Synchronized
    fun getBaseUrl(): String = baseUrl

    @Synchronized
    fun setToken(t: String) {
        // Setting the same token again keeps the existing client.
        if (t != token) {
            token = t
            apiService = null
        }
    }

    @Synchronized
    fun clearToken() {
        token = ""
        apiService = null
    }

    val service: ApiService
        /**
         * Returns the kept instance when present. Otherwise it builds a fresh OkHttp client and
         * Retrofit instance from the current baseUrl, token and cache.
         */
        @Synchronized get() {
        apiService?.let { return it }
        
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Bodies are logged only in debug builds, and the Authorization value is masked in the
            // log.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }

        // The token is captured once per build. A service reference a caller kept from before
        // setToken still sends the old token.
        val currentToken = token

        // Auth interceptor — injects Bearer token and emits a logout event on 401.
        val authInterceptor = Interceptor { chain ->
            val request = if (currentToken.isNotEmpty()) {
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $currentToken")
                    .build()
            } else {
                chain.request()
            }
            val response = chain.proceed(request)
            // Unauthenticated calls such as login can get a 401 without triggering a logout event.
            if (response.code == 401 && currentToken.isNotEmpty()) {
                _unauthorizedEvent.tryEmit(Unit)
            }
            response
        }

        // Short GET response cache (60 s) for responses without their own Cache-Control.
        val cacheInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // As a network interceptor this rewrites the response before the cache stores it. A
            // GET with no Cache-Control is then served from cache for 60 s, while other methods
            // and server-set headers pass through unchanged.
            if (chain.request().method == "GET" && response.header("Cache-Control") == null) {
                response.newBuilder()
                    .header("Cache-Control", "public, max-age=60")
                    .removeHeader("Pragma")
                    .build()
            } else {
                response
            }
        }

        // Application interceptors run in the order added, so logging sees the request after auth
        // has added its header.
        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addNetworkInterceptor(cacheInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // The cache is attached only when init has run.
        cache?.let { clientBuilder.cache(it) }
        val client = clientBuilder.build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java).also { apiService = it }
    }
}
