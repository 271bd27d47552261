// Stand-in for the self-hosted panel's server (the app's backend, not available here): the mobile/v1 API of
// data/api/ApiService.kt on the JDK's HTTP server, working on in-memory state loaded from stubs/data.json.
// Payments are not rebuilt: a deposit stays pending until test code sets its `paid` flag.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToLong

class User(
    val id: Int = 0, val username: String = "", val password: String = "", val email: String = "",
    val full_name: String? = null, val phone: String? = null, var balance: Double = 0.0, val currency: String = "USD",
    val language: String? = null, val timezone: String? = null, var is_active: Boolean = true,
    val two_factor_code: String? = null,
)

class ImeiConfig(val custom_name: String? = null, val min_length: Int? = null, val max_length: Int? = null, val is_alphanumeric: Boolean = false)
class CustomField(val name: String = "", val field_type: String = "text", val description: String? = null, val options: List<String>? = null, val required: Boolean = true)
class Group(val id: Int = 0, val name: String = "", val service_type: String = "", val description: String? = null)

class Service(
    val id: Int = 0, val name: String = "", val description: String? = null, val service_type: String = "imei",
    val price: Double = 0.0, val delivery_time: String? = null, var group_name: String? = null, val group_id: Int = 0,
    val is_server: Boolean = false, val allow_quantity: Boolean = false, val min_quantity: Int = 1, val max_quantity: Int = 100,
    val imei_config: ImeiConfig? = null, val custom_fields: List<CustomField>? = null,
)

class Order(
    val id: Int = 0, val user: String = "", val service_id: Int = 0, val reference_id: String = "", val service_name: String = "",
    val service_type: String = "", val imei: String? = null, val quantity: Int = 1, val price: Double = 0.0,
    val currency: String = "USD", var status: String = "pending", var code: String? = null, var comments: String? = null,
    val created_at: String? = null, var completed_at: String? = null, val custom_data: Map<String, String>? = null,
)

class Txn(
    val id: Int = 0, val user: String = "", val amount: Double = 0.0, val currency: String = "USD", val balance_after: Double = 0.0,
    val transaction_type: String = "", val description: String? = null, val created_at: String? = null,
)

class Gateway(
    val id: Int = 0, val name: String = "", val display_name: String = "", val slug: String = "", val provider_type: String = "",
    val min_amount: Double = 0.0, val max_amount: Double = 0.0, val display_icon: String? = null,
    val provider_metadata: Map<String, String>? = null,
)

class Deposit(
    val request_uid: String, val user: String, val gateway: Gateway, val amount: Double, val currency: String,
    var status: String = "pending", @Volatile var paid: Boolean = false, var amount_credited: Double? = null, var completed_at: String? = null,
)

/** All the server's data; public so test code may read or change it (e.g. `deposits.last().paid = true`). */
class State(
    val config: Map<String, String> = emptyMap(),
    val users: MutableList<User> = mutableListOf(),
    val groups: MutableList<Group> = mutableListOf(),
    val services: MutableList<Service> = mutableListOf(),
    val orders: MutableList<Order> = mutableListOf(),
    val transactions: MutableList<Txn> = mutableListOf(),
    val gateways: MutableList<Gateway> = mutableListOf(),
    val i18n: Map<String, Map<String, String>> = emptyMap(),
    val locales: List<String> = emptyList(),
) {
    val deposits = mutableListOf<Deposit>()
    val tokens = mutableMapOf<String, String>()        // bearer token -> username
    val pending2fa = mutableMapOf<String, String>()    // temp_token -> username
    val failed2fa = mutableMapOf<String, Int>()        // temp_token -> wrong codes
    fun user(name: String) = users.first { it.username == name }

    fun addTxn(u: User, amount: Double, type: String, description: String) {
        u.balance = round2(u.balance + amount)
        transactions += Txn((transactions.maxOfOrNull { it.id } ?: 0) + 1, u.username, amount, u.currency, u.balance, type, description, now())
    }
}

private class Reply(val code: Int, val body: Any?, val noStore: Boolean = false)
private class Creds(val username: String = "", val password: String = "", val temp_token: String = "", val code: String = "")
private class OrderReq(val service_id: Int = 0, val imei: String? = null, val quantity: Int = 1, val custom_data: Map<String, String>? = null, val force_duplicate: Boolean = false)
private class DepositReq(val gateway_id: Int = 0, val amount: Double = 0.0)

internal fun round2(v: Double) = (v * 100).roundToLong() / 100.0
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

class StubServer private constructor(val state: State, private val http: HttpServer) {
    val url: String get() = "http://127.0.0.1:${http.address.port}/"
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun stop() = http.stop(0)

    companion object {
        fun start(port: Int = System.getProperty("stub.port", "8080").toInt()): StubServer {
            val state = Gson().fromJson(File("stubs/data.json").readText(), State::class.java)
            state.services.forEach { s -> s.group_name = state.groups.firstOrNull { it.id == s.group_id }?.name }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubServer(state, http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
            http.start()
            return server
        }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(state) { route(ex) }
        } catch (e: Exception) {
            Reply(500, mapOf("detail" to e.toString()))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        if (reply.noStore) ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(code: Int, detail: String, noStore: Boolean = true) = Reply(code, mapOf("detail" to detail), noStore)

    private fun <T> page(items: List<T>, q: Map<String, String>, defaultPer: Int): Map<String, Any> {
        val per = q["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultPer
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return mapOf(
            "items" to items.drop((page - 1) * per).take(per), "total" to items.size, "page" to page,
            "per_page" to per, "total_pages" to maxOf(1, (items.size + per - 1) / per),
        )
    }

    private fun login(u: User, token: String, temp: String? = null) = mapOf(
        "token" to token, "username" to u.username, "email" to u.email, "balance" to u.balance, "currency" to u.currency,
        "is_active" to u.is_active, "requires_2fa" to (temp != null), "temp_token" to temp,
    )

    private fun newToken(u: User) = UUID.randomUUID().toString().also { state.tokens[it] = u.username }

    private fun route(ex: HttpExchange): Reply = with(state) {
        val path = ex.requestURI.path.trim('/').removePrefix("mobile/v1/")
        val get = ex.requestMethod == "GET"
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
        val body = ex.requestBody.readBytes().decodeToString()
        val seg = path.split("/")

        when {
            get && path == "config" -> return Reply(200, config)
            get && path == "i18n/locales" -> return Reply(200, mapOf("locales" to locales))
            get && seg[0] == "i18n" && seg.size == 2 -> {
                val loc = if (seg[1] in i18n) seg[1] else locales.first()
                return Reply(200, mapOf("locale" to loc, "strings" to i18n[loc].orEmpty()))
            }
            !get && path == "auth/login" -> {
                val c = gson.fromJson(body, Creds::class.java)
                val u = users.firstOrNull { it.username == c.username && it.password == c.password }
                    ?: return err(401, "Invalid credentials")
                if (!u.is_active) return err(403, "Account disabled")
                if (u.two_factor_code == null) return Reply(200, login(u, newToken(u)), true)
                val temp = UUID.randomUUID().toString()
                pending2fa[temp] = u.username
                return Reply(200, login(u, "", temp), true)
            }
            !get && path == "auth/2fa/verify" -> {
                val c = gson.fromJson(body, Creds::class.java)
                val u = pending2fa[c.temp_token]?.let { user(it) } ?: return err(401, "Invalid or expired session")
                val fails = failed2fa[c.temp_token] ?: 0
                if (fails >= 5) return err(429, "Too many attempts")
                if (c.code.trim() != u.two_factor_code) {
                    failed2fa[c.temp_token] = fails + 1
                    return err(401, "Invalid code")
                }
                pending2fa.remove(c.temp_token)
                return Reply(200, login(u, newToken(u)), true)
            }
        }

        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { user(it) }
            ?: return err(401, "Not authenticated")

        when {
            get && path == "profile" -> Reply(200, mapOf(
                "id" to me.id, "username" to me.username, "email" to me.email, "full_name" to me.full_name,
                "phone" to me.phone, "balance" to me.balance, "currency" to me.currency, "language" to me.language,
                "timezone" to me.timezone, "is_active" to me.is_active,
            ), true)
            get && path == "services/groups" -> Reply(200, groups)
            get && path == "services" -> {
                val search = q["search"]?.trim().orEmpty()
                Reply(200, page(services.filter { s ->
                    (search.isEmpty() || s.name.contains(search, true) || s.description.orEmpty().contains(search, true)) &&
                        (q["group_id"] == null || s.group_id.toString() == q["group_id"]) &&
                        (q["service_type"] == null || s.service_type == q["service_type"])
                }, q, 50))
            }
            get && seg[0] == "services" && seg.size == 2 ->
                services.firstOrNull { it.id.toString() == seg[1] }?.let { Reply(200, it) } ?: err(404, "Service not found", false)
            get && path == "orders" -> {
                val search = q["search"]?.trim().orEmpty()
                val status = q["status_filter"]?.takeUnless { it.isBlank() || it == "all" }
                Reply(200, page(orders.filter { o ->
                    o.user == me.username && (status == null || o.status == status) &&
                        (search.isEmpty() || o.reference_id.contains(search, true) || o.imei.orEmpty().contains(search))
                }.sortedWith(compareByDescending<Order> { it.created_at }.thenByDescending { it.id }), q, 20), true)
            }
            get && seg[0] == "orders" && seg.size == 2 ->
                orders.firstOrNull { it.id.toString() == seg[1] && it.user == me.username }?.let { Reply(200, it, true) }
                    ?: err(404, "Order not found")
            !get && path == "orders" -> createOrder(me, gson.fromJson(body, OrderReq::class.java))
            get && path == "wallet/gateways" -> Reply(200, gateways, true)
            !get && path == "wallet/deposit/initiate" -> {
                val r = gson.fromJson(body, DepositReq::class.java)
                val g = gateways.firstOrNull { it.id == r.gateway_id } ?: return err(404, "Gateway not found")
                if (r.amount < g.min_amount || r.amount > g.max_amount)
                    return err(422, "Amount must be between %.2f and %.2f".format(java.util.Locale.ROOT, g.min_amount, g.max_amount))
                val d = Deposit(UUID.randomUUID().toString(), me.username, g, r.amount, me.currency)
                deposits += d
                val crypto = g.provider_metadata != null
                Reply(200, mapOf(
                    "request_uid" to d.request_uid, "amount_requested" to d.amount, "currency_requested" to d.currency,
                    "payment_url" to (if (crypto) null else "https://checkout.example.com/pay/${d.request_uid}"),
                    "provider_metadata" to g.provider_metadata, "gateway_slug" to g.slug, "status" to d.status,
                ), true)
            }
            seg.size == 4 && seg[0] == "wallet" && seg[1] == "deposit" -> {
                val d = deposits.firstOrNull { it.request_uid == seg[3] && it.user == me.username }
                    ?: return err(404, "Deposit not found")
                when {
                    get && seg[2] == "status" -> {
                        if (d.status == "pending" && d.paid) {
                            d.status = "completed"
                            d.amount_credited = d.amount
                            d.completed_at = now()
                            addTxn(me, d.amount, "deposit", "Deposit via ${d.gateway.display_name}")
                        }
                        Reply(200, mapOf(
                            "status" to d.status, "status_display" to d.status.replaceFirstChar { it.uppercase() },
                            "amount_requested" to d.amount, "currency_requested" to d.currency,
                            "amount_credited" to d.amount_credited, "completed_at" to d.completed_at,
                            "is_terminal" to (d.status != "pending"),
                        ), true)
                    }
                    !get && seg[2] == "cancel" -> {
                        if (d.status != "pending") return err(409, "Deposit is not pending")
                        d.status = "cancelled"
                        Reply(200, mapOf("status" to d.status), true)
                    }
                    else -> err(404, "Not found")
                }
            }
            get && path == "wallet/transactions" ->
                Reply(200, page(transactions.filter { it.user == me.username }
                    .sortedWith(compareByDescending<Txn> { it.created_at }.thenByDescending { it.id }), q, 20), true)
            else -> err(404, "Not found", false)
        }
    }

    private fun createOrder(me: User, r: OrderReq): Reply = with(state) {
        val s = services.firstOrNull { it.id == r.service_id } ?: return err(404, "Service not found")
        val imei = r.imei?.trim().orEmpty()
        val c = s.imei_config
        if (!s.is_server) {
            if (imei.isEmpty()) return err(422, "IMEI is required")
            if (c?.min_length != null && imei.length < c.min_length) return err(422, "IMEI must have at least ${c.min_length} characters")
            if (c?.max_length != null && imei.length > c.max_length) return err(422, "IMEI must have at most ${c.max_length} characters")
            if (c?.is_alphanumeric != true && !imei.all { it.isDigit() }) return err(422, "IMEI must contain digits only")
        }
        val qty = if (s.allow_quantity) r.quantity else 1
        if (qty < s.min_quantity || qty > s.max_quantity)
            return err(422, "Quantity must be between ${s.min_quantity} and ${s.max_quantity}")
        s.custom_fields.orEmpty().firstOrNull { it.required && r.custom_data?.get(it.name).isNullOrBlank() }
            ?.let { return err(422, "Field '${it.name}' is required") }
        val total = round2(s.price * qty)
        if (me.balance < total) return err(402, "Insufficient balance")
        val dup = orders.firstOrNull {
            imei.isNotEmpty() && it.user == me.username && it.service_id == s.id && it.imei == imei && it.status in listOf("pending", "processing")
        }
        if (dup != null && !r.force_duplicate) return Reply(409, mapOf(
            "duplicate_detected" to true, "message" to "An order for this service and IMEI is already ${dup.status}",
            "existing_order_id" to dup.id, "existing_order_ref" to dup.reference_id, "existing_order_status" to dup.status,
        ), true)
        val id = (orders.maxOfOrNull { it.id } ?: 1000) + 1
        val o = Order(id, me.username, s.id, "ORD-$id", s.name, s.service_type, imei.ifEmpty { null }, qty, total,
            me.currency, created_at = now(), custom_data = r.custom_data)
        orders += o
        addTxn(me, -total, "order", "Order ${o.reference_id}: ${s.name}")
        Reply(201, o, true)
    }
}
