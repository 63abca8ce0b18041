package com.belvetec.ang.service.failover

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Pure (JVM-unit-testable) builder for the multi-channel probing config.
 *
 * Per network index i we add an outbound copy (`probe-<i>`), expose a
 * loopback listener (`probe-in-<i>` on 127.0.0.1) and route that listener to
 * the outbound via a rule prepended to routing.rules.
 */
object ProbeChannels {

    /** Inbound tag prefix (`probe-in-<i>`). */
    const val PROBE_IN_TAG_PREFIX = "probe-in-"
    /** Outbound tag prefix (`probe-<i>`, index = network index). */
    const val PROBE_OUT_TAG_PREFIX = "probe-"

    /**
     * Base loopback port for the per-candidate probe inbounds. Candidate i gets
     * [probeBasePort] + i.
     */
    fun probeBasePort(socksPort: Int): Int = socksPort + 12

    /** Probe inbound port for candidate [index]. */
    fun probePort(socksPort: Int, index: Int): Int = probeBasePort(socksPort) + index

    /**
     * @param baseConfigJson the final merged service config.
     * @param proxyOutboundsByIndex proxy outbound JSON per network index.
     * @return updated config with an inbound/outbound pair per index and
     *         its rule prepended to routing.rules (first match wins), or
     *         [baseConfigJson] unchanged when nothing is given or it is not parseable.
     */
    fun instrument(
        baseConfigJson: String,
        proxyOutboundsByIndex: Map<Int, String>,
        socksPort: Int,
    ): String {
        // With nothing to probe, the original string is returned unchanged and is not
        // reserialized.
        if (proxyOutboundsByIndex.isEmpty()) return baseConfigJson
        return try {
            val root = JsonParser.parseString(baseConfigJson).asJsonObject
            // Without inbounds, outbounds or routing, the config is returned untouched.
            val inbounds = root.getAsJsonArray("inbounds") ?: return baseConfigJson
            val outbounds = root.getAsJsonArray("outbounds") ?: return baseConfigJson
            val routing = root.getAsJsonObject("routing") ?: return baseConfigJson
            // A missing rules array starts out empty and is written back under routing below.
            val rules = routing.getAsJsonArray("rules") ?: JsonArray()

            val newRules = JsonArray()
            // The keys are sorted so the output is deterministic; with socksPort 10808, index 0
            // listens on 10820 and index 3 on 10823.
            for ((index, chainOutboundJson) in proxyOutboundsByIndex.toSortedMap()) {
                val inTag = "$PROBE_IN_TAG_PREFIX$index"
                val outTag = "$PROBE_OUT_TAG_PREFIX$index"
                val port = probePort(socksPort, index)

                val inbound = JsonObject().apply {
                    addProperty("tag", inTag)
                    addProperty("port", port)
                    // The listener binds to loopback only, so probes cannot be reached from other
                    // hosts.
                    addProperty("listen", "127.0.0.1")
                    addProperty("protocol", "socks")
                    add("settings", JsonObject().apply {
                        addProperty("auth", "noauth")
                        addProperty("udp", false)
                    })
                }
                inbounds.add(inbound)

                // A malformed outbound throws here, and the whole call falls back to
                // baseConfigJson, so the change is all or nothing.
                val outbound = JsonParser.parseString(chainOutboundJson).asJsonObject
                // The copied tag is overwritten so that the rule targets this copy and not the
                // original outbound.
                outbound.addProperty("tag", outTag)
                outbounds.add(outbound)

                newRules.add(JsonObject().apply {
                    add("inboundTag", JsonArray().apply { add(inTag) })
                    addProperty("outboundTag", outTag)
                })
            }
            // Probe rules go first because routing is first match, so no existing rule can capture
            // probe traffic.
            newRules.addAll(rules)
            routing.add("rules", newRules)

            root.toString()
        } catch (e: Exception) {
            baseConfigJson
        }
    }

    /** The service config's `proxy` outbound JSON (first matching tag), or null
     *  when it is missing or the config is unparseable. */
    fun extractProxyOutbound(configJson: String): String? {
        return try {
            val outbounds = JsonParser.parseString(configJson).asJsonObject
                .getAsJsonArray("outbounds") ?: return null
            // Non-object entries and untagged entries are skipped; a non-string tag throws, and
            // the result is then null.
            outbounds.firstOrNull { it.isJsonObject && it.asJsonObject.get("tag")?.asString == "proxy" }
                ?.toString()
        } catch (e: Exception) {
            null
        }
    }
}
