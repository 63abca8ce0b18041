// Stand-in for the app's backend: a small in-memory server of exactly the HTTP API the app calls.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The mobile API on a loopback port, its state in memory and seeded from [seedPath] (system property
 * `ang.backend.seed`, default `stubs/backend/seed.json`). Tests read the state through [state] and act
 * as the outside world through [addSupportReply] and the tests' own `markPaid`; no HTTP route can do either.
 */
class BackendServer(seedPath: String = System.getProperty("ang.backend.seed") ?: "stubs/backend/seed.json") {
    val seed: JsonObject = JsonParser.parseString(File(seedPath).readText()).asJsonObject
    private val settings = seed.getAsJsonObject("settings")
    val referral = seed.getAsJsonObject("referral")

    var accessTtl: Duration = Duration.ofSeconds(
        System.getProperty("ang.backend.accessTtlSeconds")?.toLong() ?: settings.long("access_token_ttl_seconds")!!
    )
    var refreshTtl: Duration = Duration.ofSeconds(settings.long("refresh_token_ttl_seconds")!!)
    var wheelCooldown: Duration = Duration.ofHours(settings.long("wheel_cooldown_hours")!!)
    /** How long the event stream waits for events before it ends; the client reconnects. */
    var eventStreamHold: Duration = Duration.ofSeconds(2)
    /** Picks the wheel's segments. */
    var random = Random()

    val users = linkedMapOf<Long, User>()
    val keys = linkedMapOf<Int, Key>()
    val payments = linkedMapOf<String, Payment>()
    val tickets = linkedMapOf<Int, Ticket>()
    val events = mutableListOf<Event>()
    val clientEvents = mutableListOf<JsonObject>()
    val crashReports = mutableListOf<JsonObject>()
    val attributions = linkedMapOf<String, Map<String, Any?>>()
    val promos = linkedMapOf<String, Promo>()
    private val accessTokens = hashMapOf<String, Token>()
    private val refreshTokens = hashMapOf<String, Token>()
    private val appCodes = hashMapOf<String, OneTimeCode>()
    private val telegramCodes = hashMapOf<String, OneTimeCode>()
    private val browserLinks = hashMapOf<String, OneTimeCode>()
    private val webSessions = hashMapOf<String, OneTimeCode>()
    private val media = hashMapOf<Int, Media>()
    private var nextUserId = 1L
    private var nextId = 101
    private var nextEventId = 0L

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${http!!.address.port}"
    val trialHost get() = settings.str("trial_host_name")!!
    private val dayCost get() = settings.int("day_cost_bonus")!!
    private val cookieName get() = settings.str("session_cookie_name")!!

    private class Route(val methods: List<String>, val path: Regex, val auth: Boolean?, val stream: Boolean, val handle: (Call) -> Reply?)

    class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    inner class Call(val ex: HttpExchange, val params: List<String>) {
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://"))
        val query = parseForm(ex.requestURI.rawQuery)
        val body: ByteArray = ex.requestBody.readBytes()
        var user: User? = null
        val me: User get() = user!!
        val isMultipart get() = header("Content-Type").orEmpty().startsWith("multipart/", ignoreCase = true)
        val json: JsonObject by lazy {
            val text = String(body, Charsets.UTF_8)
            if (text.isBlank()) JsonObject() else runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw ApiError(400, "bad_request", "The body must be a JSON object") }
        }
        val form by lazy { parseForm(String(body, Charsets.UTF_8)) }
        val parts by lazy { parseMultipart(body, header("Content-Type").orEmpty()) }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    }

    init {
        seed.getAsJsonArray("promo_codes").map { it.asJsonObject }.forEach { p ->
            val code = p.str("code")!!.uppercase()
            promos[code] = Promo(code, p.double("discount_percent")!!, p.get("plan_ids")?.asJsonArray?.map { it.asInt }?.toSet(), null, null)
        }
        accountRoutes()
        accountDataRoutes()
        paymentRoutes()
        extraRoutes()
    }

    fun start(port: Int = 0): BackendServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
            createContext("/") { dispatch(it) }
            start()
        }
        return this
    }

    fun stop() = http?.stop(0)

    /** Reads or changes the state under the server's lock. */
    fun <T> state(block: BackendServer.() -> T): T = lock.withLock { block() }

    /** A reply from the support side, unread for the user until the thread is opened. */
    fun addSupportReply(ticketId: Int, text: String): Unit = lock.withLock {
        val ticket = tickets[ticketId] ?: error("No ticket $ticketId")
        addMessage(ticket, "admin", text, null)
        ticket.unread++
    }

    /** The push tokens registered for [userId]. */
    fun pushTokens(userId: Long): Set<String> = lock.withLock { users[userId]?.pushTokens?.keys?.toSet().orEmpty() }

    private fun on(method: String, path: String, auth: Boolean? = true, stream: Boolean = false, handle: (Call) -> Reply?) {
        routes += Route(method.split('|'), Regex(path), auth, stream, handle)
    }

    private fun dispatch(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            val (route, match) = routes.firstNotNullOfOrNull { r ->
                r.path.matchEntire(path)?.takeIf { ex.requestMethod in r.methods }?.let { r to it }
            } ?: throw ApiError(404, "not_found", "No route for ${ex.requestMethod} $path")
            val call = Call(ex, match.groupValues.drop(1))
            // auth: true requires a live access token, null takes one if given, false ignores it.
            if (route.auth != false) lock.withLock { call.user = authenticate(call, route.auth == true) }
            if (route.stream) route.handle(call) else lock.withLock { route.handle(call) }
        } catch (e: ApiError) {
            json(mapOf("error" to e.code, "message" to e.message), e.status)
        } catch (e: Exception) {
            json(mapOf("error" to "server_error", "message" to e.toString()), 500)
        }
        runCatching {
            if (reply != null) {
                reply.headers.forEach { (name, value) -> ex.responseHeaders.add(name, value) }
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
            }
        }
        ex.close()
    }

    private fun authenticate(call: Call, required: Boolean): User? {
        val raw = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
        if (raw.isNullOrEmpty()) {
            if (required) throw ApiError(401, "missing_token", "Sign in first") else return null
        }
        val token = accessTokens[raw]?.takeIf { !it.session.revoked && it.expiresAt > Instant.now() }
        if (token == null && required) throw ApiError(401, "invalid_token", "The session has expired or was closed")
        return token?.let { users[it.session.userId] }
    }

    private fun json(value: Any?, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    private val ok get() = json(mapOf("ok" to true))

    private fun html(title: String, body: String, status: Int = 200) = Reply(
        status, "text/html; charset=utf-8",
        "<!doctype html><html><head><title>${htmlEscape(title)}</title></head><body><h1>${htmlEscape(title)}</h1>$body</body></html>"
            .toByteArray()
    )

    private fun redirect(location: String, headers: Map<String, String> = emptyMap()) =
        Reply(302, "text/plain", ByteArray(0), headers + ("Location" to location))

    fun emit(userId: Long, type: String, data: Map<String, Any?>) {
        events += Event(++nextEventId, userId, type, data + mapOf("event_type" to type, "ts" to Instant.now().toString()))
        changed.signalAll()
    }

    // Accounts and sessions

    private fun accountRoutes() {
        on("GET", "/api/mobile/public-config", auth = false) { c ->
            json(mapOf(
                "base_url" to c.base,
                "auth" to mapOf(
                    "password_enabled" to true,
                    "telegram_enabled" to true,
                    "google_enabled" to true,
                    "google_client_ids" to settings.get("google_client_ids"),
                    "telegram_direct_auth_enabled" to true,
                    "telegram_direct_auth_url" to "${c.base}/api/mobile/auth/telegram/direct",
                    "telegram_auth_url" to "${c.base}/telegram/auth",
                    "telegram_bot_username" to settings.str("telegram_bot_username"),
                    "telegram_redirect_uri" to settings.str("telegram_redirect_uri")
                ),
                "events" to mapOf("enabled" to true, "stream_url" to "${c.base}/api/mobile/events/stream"),
                "backend_fallback_ips" to listOf(c.ex.localAddress.address.hostAddress)
            ))
        }
        on("POST", "/api/mobile/auth/register", auth = false) { c ->
            val username = c.json.str("username")
            val email = c.json.str("email")
            val password = c.json.str("password")
            if (username == null || email == null || password == null) {
                throw ApiError(400, "missing_fields", "Username, email and password are required")
            }
            if (password.length < 8) throw ApiError(400, "weak_password", "The password needs at least 8 characters")
            if (users.values.any { it.username.equals(username, true) || it.email.equals(email, true) }) {
                throw ApiError(409, "already_exists", "An account with this username or email exists")
            }
            tokens(newUser(c, username, email, password))
        }
        on("POST", "/api/mobile/auth/login", auth = false) { c ->
            val login = c.json.str("login") ?: c.json.str("email")
            val password = c.json.str("password")
            if (login == null || password == null) throw ApiError(400, "missing_fields", "Login and password are required")
            tokens(users.values.firstOrNull {
                (it.username.equals(login, true) || it.email.equals(login, true)) && it.password == password
            } ?: throw ApiError(401, "invalid_credentials", "Wrong login or password"))
        }
        on("GET|POST", "/api/mobile/auth/app-code") { c ->
            val now = Instant.now()
            val current = appCodes.entries.firstOrNull { it.value.userId == c.me.id && it.value.expiresAt > now }
            val (code, entry) = if (current != null && c.ex.requestMethod == "GET") current.toPair() else {
                current?.let { appCodes.remove(it.key) }
                val code = generateSequence { ThreadLocalRandom.current().nextInt(100_000, 1_000_000).toString() }
                    .first { it !in appCodes }
                code to OneTimeCode(c.me.id, now + Duration.ofSeconds(settings.long("app_code_ttl_seconds")!!))
                    .also { appCodes[code] = it }
            }
            json(mapOf("code" to code, "expires_in" to Duration.between(now, entry.expiresAt).seconds, "expires_at" to iso(entry.expiresAt)))
        }
        on("POST", "/api/mobile/auth/code-login", auth = false) { c ->
            val code = c.json.str("code") ?: throw ApiError(400, "missing_code", "Enter the code")
            // The store-review codes of the seed sign in to their own account; other codes are one-time app codes.
            val review = seed.getAsJsonArray("review_codes").map { it.asJsonObject }.firstOrNull { it.str("code").equals(code, true) }
            val user = if (review != null) {
                users.values.firstOrNull { it.username == review.str("username") }
                    ?: newUser(c, review.str("username")!!, review.str("email").orEmpty())
            } else {
                appCodes.remove(code)?.takeIf { it.expiresAt > Instant.now() }?.let { users[it.userId] }
                    ?: throw ApiError(400, "invalid_code", "The code is wrong or has expired")
            }
            tokens(user)
        }
        on("POST", "/api/mobile/auth/google", auth = false) { c ->
            // The id token is JWT-shaped: header.payload.signature, the payload base64url JSON with sub and email.
            val claims = c.json.str("id_token")?.split('.')?.takeIf { it.size == 3 }?.let { parts ->
                runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject }.getOrNull()
            } ?: throw ApiError(400, "invalid_token", "The Google token can't be read")
            val sub = claims.str("sub")
            val audience = claims.str("aud")
            // The token is accepted with any signature and any issuer, and also when it has no aud
            // or no exp claim; Google's own ID-token verification does more: it checks the
            // signature against Google's published keys and the issuer, and it requires a matching
            // audience and an unexpired exp.
            if (sub == null || (audience != null && settings.getAsJsonArray("google_client_ids").none { it.asString == audience }) ||
                (claims.long("exp") ?: Long.MAX_VALUE) <= Instant.now().epochSecond
            ) {
                throw ApiError(401, "invalid_credentials", "The Google token was refused")
            }
            val email = claims.str("email").orEmpty()
            val user = users.values.firstOrNull { it.googleSub == sub }
                ?: users.values.firstOrNull { email.isNotEmpty() && it.email.equals(email, true) }
                ?: newUser(c, claims.str("name") ?: email.substringBefore('@').ifEmpty { "google-$sub" }, email)
            user.googleSub = sub
            tokens(user)
        }
        on("POST", "/api/mobile/auth/telegram/direct", auth = false) { c ->
            val id = c.json.long("id")
            val authDate = c.json.long("auth_date")
            // Only the presence of hash and the age of auth_date are checked. Telegram's Login
            // Widget data is verified by recomputing that hash as an HMAC-SHA-256 of the sorted
            // fields, keyed with the SHA-256 of the bot token. This stub never recomputes it, so
            // any non-empty hash passes.
            if (id == null || c.json.str("hash") == null || authDate == null ||
                Instant.now().epochSecond - authDate > settings.long("telegram_auth_max_age_seconds")!!
            ) {
                throw ApiError(401, "invalid_credentials", "The Telegram sign-in data is missing or too old")
            }
            tokens(telegramUser(c, id, c.json.str("username") ?: c.json.str("first_name")))
        }
        // Telegram's sign-in page: the user confirms who they are and goes back to the app with a one-time code.
        on("GET", "/telegram/auth", auth = false) { c ->
            val target = c.query["redirect_uri"]
            val state = c.query["state"]
            if (target.isNullOrBlank() || state.isNullOrBlank()) {
                return@on html("Telegram sign-in", "<p>redirect_uri and state are required.</p>", 400)
            }
            val telegramId = c.query["id"]?.toLongOrNull()
            if (c.query["confirm"] == "1" && telegramId != null) {
                val code = randomToken(16)
                telegramCodes[code] = OneTimeCode(
                    null, Instant.now() + Duration.ofSeconds(settings.long("telegram_code_ttl_seconds")!!),
                    mapOf("id" to "$telegramId", "username" to c.query["username"].orEmpty(), "redirect_uri" to target, "state" to state)
                )
                return@on redirect(target + (if ('?' in target) "&" else "?") + "code=$code&state=${urlEncode(state)}")
            }
            html(
                "Sign in with Telegram",
                "<p>@${htmlEscape(settings.str("telegram_bot_username").orEmpty())} asks to sign you in.</p>" +
                    "<form method=\"get\" action=\"/telegram/auth\">" +
                    "<input type=\"hidden\" name=\"redirect_uri\" value=\"${htmlEscape(target)}\">" +
                    "<input type=\"hidden\" name=\"state\" value=\"${htmlEscape(state)}\">" +
                    "<input type=\"hidden\" name=\"confirm\" value=\"1\">" +
                    "<label>Telegram id <input name=\"id\" inputmode=\"numeric\" required></label> " +
                    "<label>Username <input name=\"username\"></label> <button type=\"submit\">Log in</button></form>"
            )
        }
        on("POST", "/api/mobile/auth/exchange-code", auth = false) { c ->
            val code = c.json.str("code") ?: throw ApiError(400, "missing_code", "The code is missing")
            val entry = telegramCodes.remove(code)?.takeIf {
                it.expiresAt > Instant.now() && it.fields["state"] == c.json.str("state") &&
                    it.fields["redirect_uri"] == c.json.str("redirect_uri")
            } ?: throw ApiError(400, "invalid_code", "The sign-in code is wrong, used or expired")
            tokens(telegramUser(c, entry.fields.getValue("id").toLong(), entry.fields["username"]?.ifEmpty { null }))
        }
        on("POST", "/api/mobile/auth/refresh", auth = false) { c ->
            val raw = c.json.str("refresh_token") ?: throw ApiError(400, "missing_refresh_token", "The refresh token is missing")
            val now = Instant.now()
            val token = refreshTokens[raw]?.takeIf {
                it.usedAt?.let { used -> used.plusSeconds(30) > now } != false && !it.session.revoked && it.expiresAt > now
            } ?: throw ApiError(401, "invalid_refresh_token", "The session has expired")
            if (token.usedAt == null) token.usedAt = now
            tokens(users.getValue(token.session.userId), token.session)
        }
        on("POST", "/api/mobile/auth/logout", auth = false) { c ->
            c.json.str("refresh_token")?.let { refreshTokens[it]?.session?.revoked = true }
            c.header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { accessTokens[it]?.session?.revoked = true }
            ok
        }
    }

    private fun newUser(c: Call, username: String, email: String, password: String? = null): User {
        val user = User(nextUserId++, username, email, password)
        users[user.id] = user
        // An install whose attribution carried a referral code makes the new account that referrer's invitee.
        val code = c.json.str("install_instance_id")?.let { attributions[it] }?.get("referral_code")
        user.referredBy = users.values.firstOrNull { code != null && referralCode(it) == code }?.id
        return user
    }

    private fun telegramUser(c: Call, telegramId: Long, name: String?): User =
        users.values.firstOrNull { it.telegramId == telegramId }
            ?: newUser(c, name ?: "tg$telegramId", "").also { it.telegramId = telegramId }

    private fun tokens(user: User, session: Session = Session(user.id)): Reply {
        val now = Instant.now()
        val access = "at_" + randomToken(24)
        val refresh = "rt_" + randomToken(32)
        accessTokens[access] = Token(session, now + accessTtl)
        refreshTokens[refresh] = Token(session, now + refreshTtl)
        return json(mapOf(
            "tokens" to mapOf(
                "access_token" to access,
                "refresh_token" to refresh,
                "token_type" to "Bearer",
                "expires_at" to iso(now + accessTtl),
                "refresh_expires_at" to iso(now + refreshTtl),
                "expires_in" to accessTtl.seconds
            ),
            "user" to userJson(user)
        ))
    }

    private fun referralCode(user: User) = "REF${user.id}"

    // Bootstrap, keys, trial

    private fun accountDataRoutes() {
        on("GET", "/api/mobile/bootstrap") { c ->
            val user = c.me
            val own = keysOf(user)
            val keysRevision = own.joinToString { "${it.id}:${it.expiresAt.epochSecond}:${it.devices.size}:${it.autorenewId}" }
            val paidKey = own.any { !it.isFree && it.expiresAt > Instant.now() }
            json(mapOf(
                "user" to userJson(user),
                "keys" to own.map { keyJson(it, c.base) },
                "subscriptions" to own.map { keyJson(it, c.base) + ("title" to "Subscription ${it.id}") },
                "plans" to plans().filter { it.bool("is_active") != false },
                "review_prompt" to mapOf(
                    "eligible" to (paidKey && !user.reviewShown),
                    "reason" to if (paidKey) "paid_key" else "",
                    "already_shown" to user.reviewShown
                ),
                "referral_program" to referral.deepCopy().apply {
                    addProperty("referral_code", referralCode(user))
                    // The link the user shares carries their code as the store's install referrer.
                    addProperty("play_store_url", referral.str("play_store_url") + "&referrer=" +
                        urlEncode("utm_source=${referral.str("utm_source")}&utm_content=${referralCode(user)}"))
                },
                "subscription_revision" to keysRevision.hashCode().toString(16),
                "plans_revision" to plans().toString().hashCode().toString(16),
                "bootstrap_revision" to "${userJson(user)}$keysRevision".hashCode().toString(16)
            ))
        }
        on("GET", "/api/mobile/keys") { c -> json(mapOf("keys" to keysOf(c.me).map { keyJson(it, c.base) })) }
        on("GET", "/api/mobile/keys/(\\d+)") { c -> json(mapOf("key" to keyJson(ownKey(c.me, c.params[0].toInt()), c.base))) }
        on("GET", "/api/mobile/subscriptions") { c ->
            json(mapOf("subscriptions" to keysOf(c.me).map { keyJson(it, c.base) + ("title" to "Subscription ${it.id}") }))
        }
        // Read by the app's subscription update (the token in the URL) and by its backend fallback (Bearer).
        on("GET", "/api/mobile/keys/(\\d+)/subscription-content", auth = null) { c ->
            val key = keys[c.params[0].toInt()]?.takeIf { c.query["token"] == it.subToken || c.user?.id == it.userId }
                ?: throw ApiError(404, "key_not_found", "No such key")
            if (key.expiresAt <= Instant.now()) throw ApiError(403, "key_expired", "The key has expired")
            c.header("x-hwid")?.takeIf { it.isNotBlank() && it !in key.devices }?.let { hwid ->
                if (key.devices.size >= key.maxDevices) {
                    throw ApiError(403, "device_limit", "The key is in use on ${key.maxDevices} devices already")
                }
                key.devices += hwid
                emit(key.userId, "device_counters_updated", mapOf("key_id" to key.id, "devices_used" to key.devices.size, "devices_limit" to key.maxDevices))
            }
            val links = servers().joinToString("\n") { shareLink(it, key) }
            Reply(
                200, "text/plain; charset=utf-8", Base64.getEncoder().encode(links.toByteArray()),
                mapOf("subscription-userinfo" to "upload=0; download=0; total=0; expire=${key.expiresAt.epochSecond}")
            )
        }
        on("POST", "/api/mobile/trial/activate") { c ->
            val user = c.me
            // The app tells "trial already used" by this word in the message.
            if (user.trialUsed) throw ApiError(409, "trial_used", "Пробный период уже использован")
            val host = c.json.str("preferred_host_name")?.lowercase()?.takeIf { host -> servers().any { it.str("host_name") == host } }
                ?: trialHost
            val days = settings.long("trial_days")!! + if (user.referredBy != null) referral.long("invitee_reward_days") ?: 0 else 0
            user.trialUsed = true
            json(mapOf("ok" to true, "key" to keyJson(newKey(user, host, days, free = true), c.base)))
        }
        on("GET", "/api/mobile/bonus/state") { c -> json(mapOf("bonus_balance" to c.me.bonusBalance, "day_cost_bonus" to dayCost)) }
        on("POST", "/api/mobile/bonus/spend") { c -> json(spendBonus(c.me, c.form)) }
        // The Telegram mini-app's API, used by the app for accounts with a Telegram id.
        on("GET", "/miniapp/api/state", auth = false) { c ->
            val user = miniAppUser(c.query["userid"])
            json(mapOf(
                "bonus_balance" to user.bonusBalance,
                "day_cost_bonus" to dayCost,
                "trial_used" to user.trialUsed,
                "keys" to keysOf(user).map {
                    mapOf("key_id" to it.id, "key_name" to "Key ${it.id}", "email" to user.email, "host_name" to it.hostName,
                        "is_free" to it.isFree, "is_active" to (it.expiresAt > Instant.now()))
                }
            ))
        }
        on("POST", "/miniapp/api/bonus-day", auth = false) { c -> json(spendBonus(miniAppUser(c.form["userid"]), c.form)) }
        // The ad network's server-side reward callback: the user id the app gave the ad SDK (a Telegram id, or "w" and the web user id).
        on("GET", "/api/ads/reward", auth = false) { c ->
            val id = c.query["user_id"].orEmpty()
            val user = (if (id.startsWith("w")) users[id.drop(1).toLongOrNull()] else users.values.firstOrNull { it.telegramId == id.toLongOrNull() })
                ?: throw ApiError(404, "user_not_found", "No such user")
            user.bonusBalance += c.query["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw ApiError(400, "bad_amount", "No reward amount")
            ok
        }
        on("POST", "/api/mobile/review/mark-shown") { c ->
            c.me.reviewShown = true
            ok
        }
    }

    private fun userJson(user: User) = mapOf(
        "user_id" to user.id,
        "web_user_id" to user.id,
        "username" to user.username,
        "email" to user.email,
        "telegram_linked" to (user.telegramId != null),
        "telegram_id" to user.telegramId,
        "google_linked" to (user.googleSub != null),
        "balance" to user.balance,
        "bonus_balance" to user.bonusBalance
    )

    private fun keyJson(key: Key, base: String): Map<String, Any?> {
        val active = key.expiresAt > Instant.now()
        return mapOf(
            "id" to key.id,
            "title" to "Key ${key.id}",
            "host_name" to key.hostName,
            "status" to if (active) "active" else "expired",
            "is_active" to active,
            "is_free" to key.isFree,
            "expires_at" to iso(key.expiresAt),
            "subscription_url" to "$base/api/mobile/keys/${key.id}/subscription-content?token=${key.subToken}",
            "connection_string" to shareLink(servers().firstOrNull { it.str("host_name") == key.hostName } ?: servers().first(), key),
            "used_devices" to key.devices.size,
            "max_devices" to key.maxDevices,
            "autorenew_subscription_id" to key.autorenewId,
            "autorenew_status" to key.autorenewStatus
        )
    }

    val JsonObject.planId get() = int("plan_id") ?: 0

    private fun servers() = seed.getAsJsonArray("servers").map { it.asJsonObject }

    fun plans() = seed.getAsJsonArray("plans").map { it.asJsonObject }

    /** A standard share link to [server] (always on loopback) with the key's uuid as its user. */
    private fun shareLink(server: JsonObject, key: Key): String {
        val name = server.str("name")!!
        val port = server.int("port")
        return when (server.str("protocol")) {
            "vmess" -> "vmess://" + Base64.getEncoder().encodeToString(gson.toJson(mapOf(
                "v" to "2", "ps" to name, "add" to "127.0.0.1", "port" to "$port", "id" to key.uuid, "aid" to "0",
                "scy" to "auto", "net" to "tcp", "type" to "none", "tls" to ""
            )).toByteArray())
            "trojan" -> "trojan://${key.uuid}@127.0.0.1:$port?security=none&type=tcp#${urlEncode(name)}"
            "ss" -> "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("${server.str("method")}:${key.uuid}".toByteArray()) +
                "@127.0.0.1:$port#${urlEncode(name)}"
            else -> "vless://${key.uuid}@127.0.0.1:$port?encryption=none&security=none&type=tcp#${urlEncode(name)}"
        }
    }

    fun keysOf(user: User) = keys.values.filter { it.userId == user.id }

    private fun ownKey(user: User, id: Int?): Key =
        id?.let { keys[it] }?.takeIf { it.userId == user.id } ?: throw ApiError(404, "key_not_found", "No such key")

    fun newKey(user: User, host: String, days: Long, free: Boolean = false): Key =
        Key(nextId++, user.id, host, Instant.now() + Duration.ofDays(days), free, settings.int("max_devices")!!).also { keys[it.id] = it }

    fun extend(key: Key, days: Long) {
        key.expiresAt = maxOf(key.expiresAt, Instant.now()) + Duration.ofDays(days)
    }

    private fun miniAppUser(userid: String?): User =
        users.values.firstOrNull { it.telegramId != null && it.telegramId == userid?.toLongOrNull() }
            ?: throw ApiError(404, "user_not_found", "No account for this Telegram user")

    private fun spendBonus(user: User, form: Map<String, String>): Map<String, Any?> {
        val amount = form["bonus_amount"]?.toIntOrNull()?.takeIf { it > 0 } ?: throw ApiError(400, "bad_amount", "Enter a bonus amount")
        if (amount < dayCost) throw ApiError(400, "amount_too_small", "A day costs $dayCost bonus")
        if (amount > user.bonusBalance) throw ApiError(400, "insufficient_bonus", "Not enough bonus")
        val days = (amount / dayCost).toLong()
        val isNew = form["mode"] == "new"
        val key = if (isNew) newKey(user, trialHost, days)
        else ownKey(user, form["key_id"]?.toIntOrNull() ?: throw ApiError(400, "key_required", "Choose a key")).also { extend(it, days) }
        user.bonusBalance -= days * dayCost
        return mapOf("key_id" to key.id, "charged_bonus" to days * dayCost, "days_added" to days,
            "action" to if (isNew) "new" else "extend", "bonus_balance" to user.bonusBalance)
    }

    // Payments, promo codes, web pages

    private fun paymentRoutes() {
        on("POST", "/api/mobile/payments/create") { c ->
            val body = c.json
            val action = body.str("action")
            val method = body.str("method")
            if (action != "new" && action != "extend") throw ApiError(400, "bad_action", "Unknown payment action")
            if (settings.getAsJsonArray("payment_methods").none { it.asString == method }) {
                throw ApiError(400, "bad_payment_method", "Unknown payment method")
            }
            val plan = body.int("plan_id")?.let { id ->
                plans().firstOrNull { it.planId == id && it.bool("is_active") != false }
                    ?: throw ApiError(400, "plan_not_found", "No such plan")
            }
            val keyId = if (action == "extend" && plan != null) {
                ownKey(c.me, body.int("key_id") ?: throw ApiError(400, "key_required", "Choose a key")).id
            } else null
            val promo = body.str("promo_code")?.let { promoFor(c.me, it) }
            val amount = if (plan != null) price(plan, promo) else {
                body.double("amount")?.takeIf { it > 0 } ?: throw ApiError(400, "bad_amount", "Choose a plan or an amount")
            }
            val payment = Payment("pay_${nextId++}", c.me.id, action, method!!, plan?.planId, keyId, amount, promo?.code)
            payments[payment.id] = payment
            json(mapOf("payment_id" to payment.id, "payment_url" to "${c.base}/pay/${payment.id}", "amount" to amount,
                "currency" to "RUB", "status" to "pending"))
        }
        // The payment provider's page: it only shows the state, which stays pending until a test marks it paid.
        on("GET", "/pay/([\\w-]+)", auth = false) { c ->
            val payment = payments[c.params[0]] ?: return@on html("Payment", "<p>No such payment.</p>", 404)
            html("Payment ${payment.id}", "<p>${String.format(Locale.ROOT, "%.2f", payment.amount)} RUB, ${htmlEscape(payment.method)}</p>" +
                "<p>Status: ${if (payment.paid) "paid" else "pending"}</p>")
        }
        on("POST", "/api/mobile/promo/preview") { c ->
            val promo = promoFor(c.me, c.json.str("promo_code") ?: throw ApiError(400, "missing_fields", "Enter a promo code"))
            val planIds = c.json.get("plan_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asString.toIntOrNull() }.orEmpty()
            val rows = plans().filter { it.planId in planIds && promo.planIds?.contains(it.planId) != false }.map { plan ->
                val original = plan.double("price_rub")!!
                val final = price(plan, promo)
                mapOf("plan_id" to plan.planId, "original_price" to original, "final_price" to final, "discount" to original - final)
            }
            if (rows.isEmpty()) throw ApiError(400, "promo_not_applicable", "The promo code doesn't apply to these plans")
            json(mapOf("promo_code" to promo.code, "discount_percent" to promo.discountPercent, "plans" to rows))
        }
        on("POST", "/api/mobile/subscriptions/cancel") { c ->
            val id = c.json.str("subscription_id") ?: throw ApiError(400, "missing_fields", "subscription_id is required")
            val key = keysOf(c.me).firstOrNull { it.autorenewId == id } ?: throw ApiError(404, "subscription_not_found", "No such subscription")
            key.autorenewId = null
            key.autorenewStatus = "cancelled"
            ok
        }
        on("POST", "/api/mobile/web-session") { c ->
            val next = nextPath(c)
            val id = randomToken(24)
            webSessions[id] = OneTimeCode(c.me.id, Instant.now() + Duration.ofHours(12))
            json(mapOf("session_cookie_name" to cookieName, "session_id" to id, "redirect_url" to c.base + next))
        }
        on("POST", "/api/mobile/browser-link") { c ->
            val token = randomToken(24)
            browserLinks[token] = OneTimeCode(c.me.id, Instant.now() + Duration.ofMinutes(5), mapOf("next" to nextPath(c)))
            json(mapOf("redirect_url" to "${c.base}/auth/browser?token=$token"))
        }
        on("GET", "/auth/browser", auth = false) { c ->
            val link = c.query["token"]?.let { browserLinks.remove(it) }?.takeIf { it.expiresAt > Instant.now() }
                ?: return@on html("Link expired", "<p>Open the page from the app again.</p>", 410)
            val id = randomToken(24)
            webSessions[id] = OneTimeCode(link.userId, Instant.now() + Duration.ofHours(12))
            redirect(link.fields.getValue("next"), mapOf("Set-Cookie" to "$cookieName=$id; Path=/; HttpOnly"))
        }
        on("GET", "/(login|subscribe|profile|link-telegram|support|privacy|terms|miniapp)", auth = false) { c ->
            val session = c.header("Cookie").orEmpty().split(';').map { it.trim() }
                .firstOrNull { it.startsWith("$cookieName=") }?.substringAfter('=')?.let { webSessions[it] }
            val user = session?.takeIf { it.expiresAt > Instant.now() }?.let { users[it.userId] }
            val page = c.params[0]
            if (user == null && page in setOf("subscribe", "profile", "link-telegram")) {
                return@on redirect("/login?next=" + urlEncode(c.ex.requestURI.toString()))
            }
            html(page.replaceFirstChar { it.uppercase() }, if (user != null) "<p>Signed in as ${htmlEscape(user.username)}.</p>" else "<p>Not signed in.</p>")
        }
    }

    private fun promoFor(user: User, code: String): Promo =
        promos[code.trim().uppercase()]?.takeIf {
            !it.used && (it.ownerId == null || it.ownerId == user.id) && (it.expiresAt == null || it.expiresAt > Instant.now())
        } ?: throw ApiError(400, "promo_not_found", "No such promo code")

    private fun price(plan: JsonObject, promo: Promo?): Double {
        val price = plan.double("price_rub")!!
        if (promo == null) return price
        if (promo.planIds?.contains(plan.planId) == false) {
            throw ApiError(400, "promo_not_applicable", "The promo code doesn't apply to this plan")
        }
        return Math.round(price * (100 - promo.discountPercent)) / 100.0
    }

    private fun nextPath(c: Call): String = c.json.str("next")?.takeIf { it.startsWith("/") && !it.startsWith("//") }
        ?: throw ApiError(400, "bad_next", "next must be a path on this site")

    // Wheel, support, push, telemetry, events

    private fun extraRoutes() {
        val segments = seed.getAsJsonArray("wheel_segments").map { it.asJsonObject }
        on("GET", "/api/mobile/wheel/status") { c ->
            val user = c.me
            val next = user.lastSpinAt?.plus(wheelCooldown)?.takeIf { it > Instant.now() }
            val pending = user.spins.lastOrNull()?.prize?.takeIf { prize ->
                (prize["promo_code"] as String?)?.let { promos[it] }?.let { !it.used && it.expiresAt!! > Instant.now() } == true
            }
            json(mapOf(
                "can_spin" to (next == null),
                "next_spin_at" to next?.let(::iso),
                "pending_prize" to pending,
                "segments" to segments.map {
                    mapOf("category" to it.str("category"), "amount" to it.double("amount"),
                        "discount_percent" to it.double("discount_percent"), "days" to it.int("days"))
                },
                "reminder_enabled" to user.wheelReminder
            ))
        }
        on("POST", "/api/mobile/wheel/spin") { c ->
            val user = c.me
            val now = Instant.now()
            user.lastSpinAt?.plus(wheelCooldown)?.takeIf { it > now }?.let {
                throw ApiError(409, "wheel_cooldown", "The next spin is available at ${iso(it)}")
            }
            var roll = random.nextInt(segments.sumOf { it.int("weight") ?: 1 })
            val segment = segments.first { roll -= it.int("weight") ?: 1; roll < 0 }
            val prize: Map<String, Any?> = when (segment.str("category")) {
                "bonus" -> {
                    user.bonusBalance += segment.double("amount")!!
                    mapOf("prize_type" to "bonus", "bonus_amount" to segment.double("amount"))
                }
                "days" -> {
                    // Days go to the key that runs longest, or to a new key when there is none.
                    val days = segment.long("days")!!
                    val key = keysOf(user).maxByOrNull { it.expiresAt }?.also { extend(it, days) } ?: newKey(user, trialHost, days)
                    mapOf("prize_type" to "days", "days_amount" to days, "key_id" to key.id)
                }
                "promo" -> {
                    val promo = Promo("WHEEL-" + randomToken(3).uppercase(), segment.double("discount_percent")!!, null, user.id,
                        now + Duration.ofDays(settings.long("wheel_promo_days")!!))
                    promos[promo.code] = promo
                    mapOf("prize_type" to "promo", "promo_code" to promo.code, "discount_percent" to promo.discountPercent,
                        "expires_at" to iso(promo.expiresAt!!))
                }
                else -> mapOf("prize_type" to "empty")
            }
            user.lastSpinAt = now
            user.spins += Spin(prize, now)
            json(prize + ("spun_at" to iso(now)))
        }
        on("GET", "/api/mobile/wheel/history") { c -> json(mapOf("items" to c.me.spins.reversed().map { it.prize + ("spun_at" to iso(it.at)) })) }
        on("POST", "/api/mobile/wheel/remind") { c ->
            c.me.wheelReminder = c.json.bool("enabled") ?: throw ApiError(400, "missing_fields", "enabled is required")
            json(mapOf("ok" to true, "enabled" to c.me.wheelReminder))
        }
        on("GET", "/api/mobile/support/tickets") { c ->
            json(mapOf("tickets" to tickets.values.filter { it.userId == c.me.id }.sortedByDescending { it.updatedAt }.map(::ticketJson)))
        }
        on("GET", "/api/mobile/support/tickets/(\\d+)") { c -> thread(ownTicket(c).also { it.unread = 0 }, c.base) }
        on("POST", "/api/mobile/support/tickets") { c ->
            val (text, image) = messageInput(c)
            val ticket = Ticket(nextId++, c.me.id, formField(c, "subject") ?: "Support request", Instant.now())
            tickets[ticket.id] = ticket
            addMessage(ticket, "user", text, image)
            thread(ticket, c.base)
        }
        on("POST", "/api/mobile/support/tickets/(\\d+)/messages") { c ->
            val ticket = ownTicket(c)
            val (text, image) = messageInput(c)
            addMessage(ticket, "user", text, image)
            thread(ticket, c.base)
        }
        on("GET", "/api/mobile/support/media/(\\d+)") { c ->
            val file = media[c.params[0].toInt()]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "not_found", "No such file")
            Reply(200, file.mimeType, file.bytes)
        }
        on("GET", "/api/mobile/push/config") { json(mapOf("push" to mapOf("enabled" to true, "project_id" to settings.str("push_project_id")))) }
        on("POST", "/api/mobile/push/register") { c ->
            val token = c.json.str("push_token") ?: throw ApiError(400, "missing_fields", "push_token is required")
            // A device's token belongs to the account that registered it last.
            users.values.forEach { it.pushTokens.remove(token) }
            c.me.pushTokens[token] = mapOf("platform" to c.json.str("platform"), "app_version" to c.json.str("app_version"),
                "device_name" to c.json.str("device_name"))
            ok
        }
        on("POST", "/api/mobile/push/unregister") { c ->
            c.me.pushTokens.remove(c.json.str("push_token") ?: throw ApiError(400, "missing_fields", "push_token is required"))
            ok
        }
        on("POST", "/api/mobile/client-event", auth = null) { c ->
            val batch = c.json.get("events")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: throw ApiError(400, "missing_fields", "events must be an array")
            if (batch.size() > 500) throw ApiError(413, "too_large", "At most 500 events a batch")
            if (batch.any { !it.isJsonObject }) throw ApiError(422, "bad_event", "Each event must be an object")
            batch.forEach { clientEvents += received(c, it.asJsonObject) }
            json(mapOf("ok" to true, "accepted" to batch.size()))
        }
        on("POST", "/api/mobile/client-crash", auth = null) { c ->
            if (c.json.size() == 0) throw ApiError(400, "missing_fields", "The report is empty")
            crashReports += received(c, c.json)
            ok
        }
        on("POST", "/api/mobile/install-attribution/resolve", auth = false) { c ->
            val installId = c.json.str("install_instance_id") ?: throw ApiError(400, "missing_fields", "install_instance_id is required")
            // Resolved once per install; a repeated call gets the first answer.
            val record = attributions.getOrPut(installId) {
                val referrer = parseForm(c.json.str("install_referrer"))
                mapOf(
                    "resolved" to true,
                    "install_instance_id" to installId,
                    "source" to (c.json.str("referrer_source") ?: "organic"),
                    "referral_code" to (referrer["ref"] ?: referrer["utm_content"]?.takeIf { referrer["utm_source"] == referral.str("utm_source") }),
                    "resolved_at" to iso(Instant.now())
                )
            }
            json(mapOf("attribution" to record))
        }
        on("GET", "/api/mobile/auto-bypass-packages", auth = false) { json(seed.get("auto_bypass")) }
        on("GET", "/api/mobile/events/stream", stream = true) { c ->
            streamEvents(c)
            null
        }
    }

    private fun received(c: Call, item: JsonObject) = item.deepCopy().apply {
        addProperty("received_install_id", c.header("X-VPNDone-Install-ID"))
        c.user?.let { addProperty("received_user_id", it.id) }
    }

    private fun ownTicket(c: Call): Ticket =
        tickets[c.params[0].toInt()]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "ticket_not_found", "No such ticket")

    private fun formField(c: Call, name: String): String? =
        if (c.isMultipart) c.parts[name]?.text?.trim()?.ifEmpty { null } else c.json.str(name)

    private fun messageInput(c: Call): Pair<String, Part?> {
        val image = if (c.isMultipart) c.parts["image"]?.takeIf { it.bytes.isNotEmpty() } else null
        if (image != null && image.mimeType?.startsWith("image/") != true) throw ApiError(400, "bad_image", "Only images can be attached")
        val text = formField(c, "message").orEmpty()
        if (text.isEmpty() && image == null) throw ApiError(400, "missing_fields", "Write a message")
        return text to image
    }

    private fun addMessage(ticket: Ticket, sender: String, text: String, image: Part?) {
        val mediaId = image?.let { Media(nextId++, ticket.userId, it.mimeType!!, it.bytes).also { file -> media[file.id] = file }.id }
        ticket.messages += Message(nextId++, sender, text, Instant.now(), mediaId)
        ticket.updatedAt = Instant.now()
    }

    private fun ticketJson(ticket: Ticket) = mapOf(
        "ticket_id" to ticket.id,
        "subject" to ticket.subject,
        "status" to ticket.status,
        "created_at" to iso(ticket.createdAt),
        "updated_at" to iso(ticket.updatedAt),
        "unread_count" to ticket.unread
    )

    private fun thread(ticket: Ticket, base: String) = json(mapOf(
        "ticket" to ticketJson(ticket),
        "messages" to ticket.messages.map { message ->
            mapOf(
                "message_id" to message.id,
                "sender" to message.sender,
                "content" to message.content,
                "created_at" to iso(message.createdAt),
                "media_url" to message.mediaId?.let { "$base/api/mobile/support/media/$it" },
                "media_mime_type" to message.mediaId?.let { media[it]?.mimeType }
            )
        }
    ))

    /** Sends the user's events after `Last-Event-ID` as they come, for [eventStreamHold], then ends. */
    private fun streamEvents(c: Call) {
        val userId = c.me.id
        var lastId = c.header("Last-Event-ID")?.trim()?.toLongOrNull() ?: 0L
        c.ex.responseHeaders.set("Content-Type", "text/event-stream")
        c.ex.responseHeaders.set("Cache-Control", "no-cache")
        c.ex.sendResponseHeaders(200, 0)
        val out = c.ex.responseBody
        val deadline = System.nanoTime() + eventStreamHold.toNanos()
        while (true) {
            val batch = lock.withLock {
                val left = deadline - System.nanoTime()
                if (left > 0 && events.none { it.userId == userId && it.id > lastId }) changed.awaitNanos(left)
                events.filter { it.userId == userId && it.id > lastId }
            }
            batch.forEach { event ->
                out.write("id: ${event.id}\nevent: ${event.type}\ndata: ${gson.toJson(event.data)}\n\n".toByteArray())
                lastId = event.id
            }
            out.flush()
            if (System.nanoTime() >= deadline) break
        }
    }
}

/** Runs the stub alone: `[port]` (default 8080) on 127.0.0.1. */
fun main(args: Array<String>) {
    val server = BackendServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub backend at ${server.baseUrl}; point the app at it with -Dang.backend.url=${server.baseUrl}")
}
