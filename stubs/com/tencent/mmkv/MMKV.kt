// Stand-in for Tencent's MMKV (its native library doesn't load on the JVM): a typed key-value store per id, kept in memory and saved to files.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * A handle on the store named [id]. The values live in a map per id, read from
 * `<filesDir>/mmkv/<id>` on first use and written back after each change; [initialize] drops the
 * maps, so the next use reads the files again (as after a restart of the app).
 */
class MMKV private constructor(private val id: String) {

    private fun values(): LinkedHashMap<String, Any> = synchronized(stores) {
        stores.getOrPut(id) { load(file(id)) }
    }

    private fun put(key: String, value: Any?): Boolean = synchronized(stores) {
        val map = values()
        if (value == null) map.remove(key) else map[key] = value
        save(file(id), map)
    }

    private inline fun <reified T> get(key: String): T? = synchronized(stores) { values()[key] as? T }

    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Set<String>?): Boolean = put(key, value?.let { LinkedHashSet(it) })

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = get<Boolean>(key) ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = get<Int>(key) ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = get<Long>(key) ?: defaultValue
    fun decodeString(key: String): String? = get<String>(key)
    fun decodeString(key: String, defaultValue: String?): String? = get<String>(key) ?: defaultValue

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): Set<String>? = get<Set<*>>(key)?.let { LinkedHashSet(it as Set<String>) }

    fun removeValueForKey(key: String) {
        put(key, null)
    }

    fun allKeys(): Array<String> = synchronized(stores) { values().keys.toTypedArray() }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2

        private val stores = HashMap<String, LinkedHashMap<String, Any>>()
        private var rootDir: File? = null

        /** Returns the folder the stores are kept in. */
        @JvmStatic
        fun initialize(context: Context): String = synchronized(stores) {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            rootDir = dir
            stores.clear()
            dir.absolutePath
        }

        /** [mode] is taken for the real library's sake: one JVM is one process here. */
        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV {
            checkNotNull(rootDir) { "You should Call MMKV.initialize() first." }
            return MMKV(mmapID)
        }

        private fun file(id: String) = File(checkNotNull(rootDir) { "You should Call MMKV.initialize() first." }, id)

        @Suppress("UNCHECKED_CAST")
        private fun load(file: File): LinkedHashMap<String, Any> {
            if (!file.isFile) return LinkedHashMap()
            return ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as LinkedHashMap<String, Any> }
        }

        private fun save(file: File, map: LinkedHashMap<String, Any>): Boolean {
            val tmp = File(file.parentFile, file.name + ".tmp")
            ObjectOutputStream(tmp.outputStream().buffered()).use { it.writeObject(map) }
            return tmp.renameTo(file)
        }
    }
}
