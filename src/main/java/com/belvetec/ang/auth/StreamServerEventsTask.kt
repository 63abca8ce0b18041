package com.belvetec.ang.auth

import com.belvetec.ang.handler.MmkvManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class StreamServerEventsTask(
    private val onEvent: suspend (String, String) -> Boolean
) {
    suspend fun CoroutineScope.streamServerEvents() {
        val cachedConfig = BackendAuthManager.readPublicConfig()
        // Reuse the cached config only if it is under 600_000 ms (10 min) old; otherwise fetch it,
        // fall back to the stale copy if the fetch fails, and stop if neither exists.
        val publicConfig = cachedConfig
            ?.takeIf { BackendAuthManager.isPublicConfigFresh(600_000L) }
            ?: runCatching { BackendAuthManager.getPublicConfig() }.getOrElse { cachedConfig }
            ?: return
        if (!BackendAuthManager.isPublicConfigFresh(600_000L)) {
            BackendAuthManager.writePublicConfig(publicConfig)
        }
        if (!publicConfig.eventStreamEnabled) return
        val currentTokens = BackendAuthManager.readTokens() ?: return
        val accessToken = BackendAuthManager.ensureFreshTokens(currentTokens)
            ?.accessToken
            ?: return
        val streamUrl = publicConfig.eventStreamUrl
            ?.ifBlank { null }
            ?: "${publicConfig.baseUrl.trimEnd('/')}/api/mobile/events/stream"
        // Zero disables the read and call timeouts so an idle but open event stream is not cut
        // off.
        val streamClient = BackendAuthManager.publicClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder()
            .url(streamUrl)
            .get()
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .header("X-VPNDone-Install-ID", BackendAuthManager.installInstanceId)
        val lastEventId = MmkvManager.decodeSettingsString("pref_mobile_events_last_id")
            ?.trim()
            ?.ifBlank { null }
        // Sends the last applied event id so the server can resume after it.
        if (lastEventId != null) {
            request.header("Last-Event-ID", lastEventId)
        }
        streamClient.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Non-2xx responses are thrown rather than treated as an empty stream.
                throw MobileApiException(
                    response.code,
                    response.message.ifBlank { "HTTP ${response.code}" }
                )
            }
            // No body ends the stream quietly without an error.
            val body = response.body ?: return
            val source = body.source()
            var eventType = "message"
            var eventId: String? = null
            val dataLines = mutableListOf<String>()
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends the current event: dispatch it and reset the parser state.
                    line.isBlank() -> {
                        if (dataLines.isNotEmpty()) {
                            val payload = dataLines.joinToString(separator = "\n")
                            val resolvedEventType = BackendAuthManager.resolveServerEventType(eventType, payload)
                            // A rejected event aborts the stream before its id is saved, so a
                            // reconnect resumes from the last applied event.
                            val applied = onEvent(resolvedEventType, payload)
                            if (!applied) {
                                throw IOException("Server event was not applied: $resolvedEventType")
                            }
                            // The id is stored only after the event is applied; a blank or missing
                            // id keeps the previous value.
                            eventId?.trim()?.ifBlank { null }?.let { persistedEventId ->
                                MmkvManager.encodeSettings("pref_mobile_events_last_id", persistedEventId)
                            }
                        }
                        dataLines.clear()
                        eventType = "message"
                        eventId = null
                    }
                    line.startsWith("event:") -> {
                        eventType = line.substringAfter(':').trim().ifBlank { "message" }
                    }
                    line.startsWith("id:") -> {
                        eventId = line.substringAfter(':').trim()
                    }
                    line.startsWith("data:") -> {
                        // Multiple data lines form one payload joined by newlines, e.g. "data: a"
                        // and "data: b" give "a\nb".
                        dataLines.add(line.substringAfter(':').trimStart())
                    }
                }
            }
        }
    }
}
