// Stand-in for the app's backend: the in-memory state of the stub server and its request helpers.
package stubs.backend

import com.google.gson.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

class User(val id: Long, var username: String, var email: String, var password: String?) {
    var googleSub: String? = null
    var telegramId: Long? = null
    var balance = 0.0
    var bonusBalance = 0.0
    var trialUsed = false
    var referredBy: Long? = null
    var paidOnce = false
    var lastSpinAt: Instant? = null
    var wheelReminder = false
    val spins = mutableListOf<Spin>()
    var reviewShown = false
    /** Push token to its registration fields (platform, app_version, device_name). */
    val pushTokens = linkedMapOf<String, Map<String, String?>>()
}

class Key(val id: Int, val userId: Long, var hostName: String, var expiresAt: Instant, val isFree: Boolean, val maxDevices: Int) {
    val uuid: String = java.util.UUID.randomUUID().toString()
    val subToken: String = randomToken(16)
    val devices = linkedSetOf<String>()
    var autorenewId: String? = null
    var autorenewStatus: String? = null
}

class Session(val userId: Long) {
    var revoked = false
}

class Token(val session: Session, val expiresAt: Instant) {
    /** When a refresh token was first used; two calls refreshing at once may both present it for a short while. */
    var usedAt: Instant? = null
}

class Payment(
    val id: String, val userId: Long, val action: String, val method: String,
    val planId: Int?, val keyId: Int?, val amount: Double, val promoCode: String?
) {
    var paid = false
    var resultKeyId: Int? = null
}

class Promo(val code: String, val discountPercent: Double, val planIds: Set<Int>?, val ownerId: Long?, val expiresAt: Instant?) {
    var used = false
}

class Spin(val prize: Map<String, Any?>, val at: Instant)

class Ticket(val id: Int, val userId: Long, val subject: String, val createdAt: Instant) {
    var status = "open"
    var updatedAt: Instant = createdAt
    var unread = 0
    val messages = mutableListOf<Message>()
}

class Message(val id: Int, val sender: String, val content: String, val createdAt: Instant, val mediaId: Int?)

class Media(val id: Int, val userId: Long, val mimeType: String, val bytes: ByteArray)

class Event(val id: Long, val userId: Long, val type: String, val data: Map<String, Any?>)

/** A one-time code: app login codes, Telegram auth codes, browser links. */
class OneTimeCode(val userId: Long?, val expiresAt: Instant, val fields: Map<String, String> = emptyMap())

class Part(val fileName: String?, val mimeType: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

/** An error reply: `{"error": code, "message": message}` with the status. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

private val secureRandom = SecureRandom()

fun randomToken(bytes: Int): String =
    ByteArray(bytes).also(secureRandom::nextBytes).joinToString("") { "%02x".format(it) }

fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()

fun JsonObject.str(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.long(name: String): Long? = str(name)?.toLongOrNull()

fun JsonObject.int(name: String): Int? = str(name)?.toDoubleOrNull()?.toInt()

fun JsonObject.double(name: String): Double? = str(name)?.toDoubleOrNull()

fun JsonObject.bool(name: String): Boolean? = str(name)?.lowercase()?.let { it == "true" || it == "1" }

fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

fun htmlEscape(value: String): String =
    value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The parts of a multipart/form-data body by name. */
fun parseMultipart(body: ByteArray, contentType: String): Map<String, Part> {
    val boundary = "--" + contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
    if (boundary == "--") throw ApiError(400, "bad_request", "Multipart body without a boundary")
    // ISO-8859-1 maps each byte to one char, so the file bytes survive the split unchanged.
    return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).filterNot { it.startsWith("--") }.mapNotNull { raw ->
        val head = raw.substringBefore("\r\n\r\n")
        val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        name to Part(
            Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1),
            Regex("""(?i)content-type:\s*([^\r\n]+)""").find(head)?.groupValues?.get(1)?.trim(),
            raw.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        )
    }.toMap()
}
