package com.pelrofen.mars.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Headers
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okio.Buffer

// In-memory records and small helpers of MarsStubServer.

/** An account, keyed by the last ten digits of its phone ([phoneKey]). */
internal class StubUser(val id: String, val phoneKey: String, val phone: String) {
    var displayName: String? = null
    var avatarUrl: String? = null
    var bio: String? = null
    var phoneVisibility: String = "everyone"
    var secretPhrase: String? = null
    var fcmToken: String? = null
    var lastSeen: Long? = null
}

/** A private chat between exactly two users; messages are kept oldest first. */
internal class StubChat(val id: String, val members: Set<String>, val createdAt: Long) {
    val messages = mutableListOf<StubMessage>()

    fun partnerOf(userId: String): String = members.first { it != userId }

    val lastActivity: Long get() = messages.lastOrNull()?.createdAt ?: createdAt
}

internal class StubMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val receiverId: String,
    val clientId: String?,
    var text: String,
    val createdAt: Long,
    val type: String,
    val mediaUrl: String?,
    val duration: Int?,
) {
    var readAt: Long? = null
    var reaction: String? = null
}

internal class StubFile(val bytes: ByteArray, val contentType: String)

/** One open WebSocket of a user; a user counts as online while any socket is in the foreground. */
internal class StubSocket(val userId: String, val ws: WebSocket) {
    var foreground = true
}

/** A refused call: answered with [code] and {"success":false,"message":...}. */
internal class ApiError(val code: Int, override val message: String) : Exception(message)

internal fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

/** Digits only, the last ten significant: "+7 912 345-67-89" and "89123456789" give "9123456789". */
internal fun phoneKey(phone: String): String? = phone.filter(Char::isDigit).takeLast(10).ifEmpty { null }

/** A JSON object of the non-null pairs (null values are left out, so org.json readers never see "null"). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (key, value) -> key to value.toJson() })

private fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/** The part named "file" of a multipart/form-data body. */
internal class UploadedPart(val filename: String?, val contentType: String?, val bytes: ByteArray)

internal fun readFilePart(body: Buffer, boundary: String): UploadedPart? {
    MultipartReader(body, boundary).use { reader ->
        var part = reader.nextPart()
        while (part != null) {
            val disposition = part.headers["Content-Disposition"].orEmpty()
            if (dispositionParam(disposition, "name") == "file") {
                return UploadedPart(dispositionParam(disposition, "filename"), part.headers.contentType(), part.body.readByteArray())
            }
            part = reader.nextPart()
        }
    }
    return null
}

private fun Headers.contentType(): String? = this["Content-Type"]?.trim()?.ifEmpty { null }

private fun dispositionParam(disposition: String, name: String): String? =
    Regex("""(?:^|;)\s*$name="([^"]*)"""", RegexOption.IGNORE_CASE).find(disposition)?.groupValues?.get(1)

/** A Content-Type for a stored file: the uploaded one unless generic, else guessed from the extension. */
internal fun fileContentType(declared: String?, filename: String?): String {
    if (declared != null && !declared.startsWith("application/octet-stream") && declared != "*/*") return declared
    return when (filename?.substringAfterLast('.', "")?.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "3gp" -> "video/3gpp"
        "m4a", "aac" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "ogg", "oga" -> "audio/ogg"
        "wav" -> "audio/wav"
        "pdf" -> "application/pdf"
        "txt" -> "text/plain; charset=utf-8"
        else -> "application/octet-stream"
    }
}
