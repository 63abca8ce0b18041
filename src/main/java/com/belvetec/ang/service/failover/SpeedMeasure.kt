package com.belvetec.ang.service.failover

import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

/**
 * Measures a node's download throughput by pulling a real file through the
 * node's own SOCKS inbound (the probe port), from Google and, as a
 * cross-check, Cloudflare.
 *
 * The body is read from the first byte; bytes before the warmup threshold
 * are read and discarded, and the rate is computed from that point on.
 *
 * Two shapes:
 *  - [cull]: one cheap [CULL_BYTES] window from Google, rate taken from
 *    the start;
 *  - [measure]: Google first with early exit at [SLOW_MBPS]; below that a
 *    Cloudflare pull follows and the better of the two is returned.
 */
object SpeedMeasure {

    /** 64 KiB. Cull pass only: rough "moves data at all" check. */
    const val CULL_BYTES = 65_536L

    /**
     * Bounds connect, read and the whole call. 65,536 bytes in 5 s is about 0.1 Mbit/s, so slower
     * nodes score 0.
     */
    const val CULL_TIMEOUT_MS = 5_000L

    /** Bytes read before the rate measurement starts. */
    const val WARMUP_BYTES = 384_000L

    /** Download this much from the start. */
    const val FINAL_BYTES = 1_500_000L

    /**
     * The whole call, body included, must finish in time. 1,500,000 bytes in 6 s is 2 Mbit/s, and
     * below that a node scores 0.
     */
    const val FINAL_TIMEOUT_MS = 6_000L

    /** A Google reading below this (Mbit/s) triggers the Cloudflare
     *  cross-check. */
    const val SLOW_MBPS = 20.0

    private const val GOOGLE_URL =
        "https://dl.google.com/linux/direct/google-chrome-stable_current_amd64.deb"
    private const val CF_URL = "https://speed.cloudflare.com/__down?bytes=%d"

    private const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    /**
     * Loopback SOCKS into the node. Retries are off, so a failing leg costs one timeout.
     */
    private fun client(timeoutMs: Long, probePort: Int): OkHttpClient =
        OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", probePort)))
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

    /**
     * Download [totalWant] bytes from [url] and return the throughput in
     * Mbit/s, or 0 on any failure. If [sendRange], a `Range` request is
     * sent for [totalWant] bytes. Measurement starts after [skipBytes]
     * (warmup); bytes before that are discarded.
     */
    private fun download(
        http: OkHttpClient,
        url: String,
        totalWant: Long,
        skipBytes: Long,
        sendRange: Boolean,
    ): Double {
        val req = Request.Builder().url(url)
            .header("User-Agent", BROWSER_UA)
            .apply {
                // Range is inclusive: bytes=0-1499999 asks for exactly 1,500,000 bytes.
                if (sendRange) header("Range", "bytes=0-${totalWant - 1}")
            }
            .get().build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (resp.code != 200 && resp.code != 206) return 0.0
                val source = resp.body.source()
                val sink = Buffer()
                val startNs = System.nanoTime()
                var measureFromNs = 0L
                var measureFromBytes = -1L
                var total = 0L
                while (true) {
                    // Reads up to 32 KiB per call, so total may pass a mark by less than one
                    // chunk.
                    val n = source.read(sink, 32 * 1024L)
                    if (n == -1L) break
                    sink.clear()  // discard; only the byte count matters
                    total += n
                    if (measureFromBytes < 0 && total >= skipBytes) {
                        measureFromNs = System.nanoTime()
                        measureFromBytes = total
                    }
                    // Stop once enough bytes were read, whatever the server sends.
                    if (total >= totalWant) break
                }
                val endNs = System.nanoTime()
                mbpsOf(total, startNs, endNs, measureFromBytes, measureFromNs)
            }
        } catch (_: Exception) {
            0.0
        }
    }

    private fun mbpsOf(
        total: Long,
        startNs: Long,
        endNs: Long,
        measureFromBytes: Long,
        measureFromNs: Long,
    ): Double {
        // The post-warmup span is used only if bytes followed the mark; otherwise the whole run is
        // used. E.g. with 1,500,000 total and the mark at 393,216, 1,106,784 bytes are measured.
        val (bytes, ns) =
            if (measureFromBytes in 0..<total && endNs > measureFromNs) {
                (total - measureFromBytes) to (endNs - measureFromNs)
            } else {
                total to (endNs - startNs)
            }
        if (bytes <= 0 || ns <= 0) return 0.0
        // Bits per second over 1e6: 1,106,784 bytes in 0.5 s is about 17.7 Mbit/s.
        return bytes * 8.0 / (ns / 1e9) / 1e6
    }

    /**
     * Cull-pass measurement: one bounded [bytes] window from Google, rate
     * measured from the start. Returns Mbit/s, 0 on failure.
     */
    suspend fun cull(
        probePort: Int,
        bytes: Long = CULL_BYTES,
        timeoutMs: Long = CULL_TIMEOUT_MS,
    ): Double = withContext(Dispatchers.IO) {
        // A Long.MAX_VALUE warmup is never reached, so the rate covers the whole window from the
        // first byte.
        download(client(timeoutMs, probePort), GOOGLE_URL, bytes, Long.MAX_VALUE, true)
    }

    /**
     * Full measurement of one node through its probe port: pull
     * [finalBytes], measure after [warmupBytes]. Google first; a reading of
     * at least [SLOW_MBPS] is returned directly. Otherwise Cloudflare is
     * measured too and the better of the two is returned. 0 only if both
     * legs failed.
     */
    suspend fun measure(
        probePort: Int,
        finalBytes: Long = FINAL_BYTES,
        warmupBytes: Long = WARMUP_BYTES,
        timeoutMs: Long = FINAL_TIMEOUT_MS,
    ): Double = withContext(Dispatchers.IO) {
        // One client serves both legs and each call is timed separately, so a node can take up to
        // twice timeoutMs.
        val http = client(timeoutMs, probePort)
        val google = download(http, GOOGLE_URL, finalBytes, warmupBytes, sendRange = true)
        if (google >= SLOW_MBPS) {
            Log.i("com.example.tunnel", "Speed: port=$probePort google=${fmt(google)} Mbit/s")
            return@withContext google
        }
        // Cloudflare sizes the body by query parameter, so no Range header is sent.
        val cf = download(http, CF_URL.format(finalBytes), finalBytes, warmupBytes, sendRange = false)
        val best = maxOf(google, cf)
        Log.i(
            "com.example.tunnel",
            "Speed: port=$probePort google=${fmt(google)} cf=${fmt(cf)} -> ${fmt(best)} Mbit/s",
        )
        best
    }

    private fun fmt(mbps: Double): String = "%.1f".format(mbps)
}
