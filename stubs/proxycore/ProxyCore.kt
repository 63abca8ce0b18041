// Stand-in for the native proxy core (not served): keeps the config it was started with and reports its outbounds; it moves no traffic.
package proxycore

import org.json.JSONArray
import org.json.JSONObject

class ProxyCore {
    @Volatile
    var isRunning = false
        private set
    private var outboundTags: List<String> = emptyList()

    /** Throws on a config that is not JSON or has no outbounds, as the core refuses to start then. */
    @Synchronized
    fun start(configJson: String) {
        val outbounds = JSONObject(configJson).getJSONArray("outbounds")
        outboundTags = (0 until outbounds.length()).map { outbounds.getJSONObject(it).optString("tag") }
        isRunning = true
    }

    @Synchronized
    fun stop() {
        isRunning = false
        outboundTags = emptyList()
    }

    /** Observatory status of each outbound of the running config; nothing is probed, so none is alive. */
    @Synchronized
    fun outboundStatus(): String {
        val status = JSONArray()
        outboundTags.forEach { tag ->
            status.put(
                JSONObject().put("outboundTag", tag).put("alive", false).put("delay", 0L)
                    .put("healthPing", JSONObject().put("all", 0L))
            )
        }
        return JSONObject().put("status", status).toString()
    }

    /** Downlink bytes of [tag] since the last query; no traffic passes, so always 0. */
    fun queryDownlink(tag: String): Long = 0L

    companion object {
        fun version(): String = "stand-in 1.0"
    }
}
