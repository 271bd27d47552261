/*
 * Declares the mobile/v1 server endpoints as suspend Retrofit calls. Paths are relative, so they
 * resolve under the base URL from ApiClient. Every call returns the raw Response, so callers check
 * the status code and error body themselves rather than catching HTTP errors as exceptions. Query
 * parameters passed as null are left out of the URL by Retrofit. Page-size defaults are sent
 * explicitly.
 */
package com.EvviRex.AppClient.data.api

import com.EvviRex.AppClient.data.model.BalanceResponse
import com.EvviRex.AppClient.data.model.CreateOrderRequest
import com.EvviRex.AppClient.data.model.DepositInitRequest
import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.model.DepositStatusResponse
import com.EvviRex.AppClient.data.model.GatewayItem
import com.EvviRex.AppClient.data.model.LoginRequest
import com.EvviRex.AppClient.data.model.LoginResponse
import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.data.model.OrderPageResponse
import com.EvviRex.AppClient.data.model.ServiceGroup
import com.EvviRex.AppClient.data.model.ServiceItem
import com.EvviRex.AppClient.data.model.ServicePageResponse
import com.EvviRex.AppClient.data.model.SiteConfig
import com.EvviRex.AppClient.data.model.TransactionPageResponse
import com.EvviRex.AppClient.data.model.TwoFactorVerifyRequest
import com.EvviRex.AppClient.data.model.UserProfile
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Instances come only from ApiClient.service, so each call carries that client's token, cache and
 * interceptors.
 */
interface ApiService {

    // ── Config ────────────────────────────────────────────────────────
    @GET("mobile/v1/config")
    suspend fun getConfig(): Response<SiteConfig>

    // ── Auth ──────────────────────────────────────────────────────────
    @POST("mobile/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * This is the second login step, and it returns the same LoginResponse shape as login.
     */
    @POST("mobile/v1/auth/2fa/verify")
    suspend fun verify2fa(@Body body: TwoFactorVerifyRequest): Response<LoginResponse>

    // ── Profile ───────────────────────────────────────────────────────
    @GET("mobile/v1/profile")
    suspend fun getProfile(): Response<UserProfile>

    // ── Wallet ────────────────────────────────────────────────────────
    @GET("mobile/v1/wallet/gateways")
    suspend fun getGateways(): Response<List<GatewayItem>>

    /**
     * The request uid used by the status and cancel calls below goes into the path and is
     * URL-encoded by Retrofit.
     */
    @POST("mobile/v1/wallet/deposit/initiate")
    suspend fun initiateDeposit(@Body body: DepositInitRequest): Response<DepositInitResponse>

    @GET("mobile/v1/wallet/deposit/status/{request_uid}")
    suspend fun getDepositStatus(@Path("request_uid") requestUid: String): Response<DepositStatusResponse>

    /**
     * Declared as Unit, so any response body is discarded and only the status matters.
     */
    @POST("mobile/v1/wallet/deposit/cancel/{request_uid}")
    suspend fun cancelDeposit(@Path("request_uid") requestUid: String): Response<Unit>

    /**
     * By default this requests page 1 with 20 items. Callers page by raising page.
     */
    @GET("mobile/v1/wallet/transactions")
    suspend fun getTransactions(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): Response<TransactionPageResponse>

    // ── Order History ─────────────────────────────────────────────────
    @GET("mobile/v1/orders")
    suspend fun getOrders(
        @Query("status_filter") status: String? = null,
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): Response<OrderPageResponse>

    /**
     * A missing order comes back as a non-successful Response rather than a null body to check.
     */
    @GET("mobile/v1/orders/{orderId}")
    suspend fun getOrderDetail(@Path("orderId") orderId: Int): Response<OrderItem>

    // ── Services ──────────────────────────────────────────────────────
    @GET("mobile/v1/services/groups")
    suspend fun getServiceGroups(): Response<List<ServiceGroup>>

    /**
     * A null search, group_id or service_type leaves that filter out, so a call with no arguments
     * lists the first 50 services.
     */
    @GET("mobile/v1/services")
    suspend fun getServices(
        @Query("search") search: String? = null,
        @Query("group_id") groupId: Int? = null,
        @Query("service_type") serviceType: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 50
    ): Response<ServicePageResponse>

    @GET("mobile/v1/services/{serviceId}")
    suspend fun getServiceDetail(@Path("serviceId") serviceId: Int): Response<ServiceItem>

    // ── Place Order ───────────────────────────────────────────────────
    @POST("mobile/v1/orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): Response<OrderItem>

    // ── Translations (i18n) ───────────────────────────────────────────
    @GET("mobile/v1/i18n/{locale}")
    suspend fun getTranslations(@Path("locale") locale: String): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("mobile/v1/i18n/locales")
    suspend fun getAvailableLocales(): Response<Map<String, @JvmSuppressWildcards Any>>
}
