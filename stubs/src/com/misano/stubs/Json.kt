/*
 * Not a stand-in: the small JSON reader and writer the stand-ins share. org.json is on the test class
 * path only as android-all's Robolectric-instrumented copy, which does not work from a plain main, so
 * the stand-ins read their data files and write their answers with this instead.
 * Objects are LinkedHashMap<String, Any?> (key order kept), arrays List<Any?>, numbers Long or Double.
 */
package com.misano.stubs

import java.io.File

internal object Json {

    fun parse(text: String): Any? = Reader(text).run {
        val value = readValue()
        skipSpace()
        require(pos == text.length) { "Trailing text at $pos" }
        value
    }

    fun read(file: File): Map<String, Any?> = obj(parse(file.readText()))

    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean, is Int, is Long -> out.append(value.toString())
            is Number -> value.toDouble().let { if (it == Math.floor(it) && !it.isInfinite()) out.append(it.toLong()) else out.append(it) }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(out, k.toString())
                    out.append(':')
                    append(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); append(out, v) }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun readValue(): Any? {
            skipSpace()
            require(pos < s.length) { "Unexpected end of JSON" }
            return when (val c = s[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> readString()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c.isDigit()) readNumber() else error("Unexpected '$c' at $pos")
            }
        }

        fun literal(word: String, value: Any?): Any? {
            require(s.startsWith(word, pos)) { "Bad literal at $pos" }
            pos += word.length
            return value
        }

        fun readObject(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            skipSpace()
            if (s[pos] == '}') return map.also { pos++ }
            while (true) {
                skipSpace()
                val key = readString()
                skipSpace()
                require(s[pos++] == ':') { "Expected ':' at ${pos - 1}" }
                map[key] = readValue()
                skipSpace()
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return map
                    else -> error("Expected ',' or '}' at ${pos - 1}")
                }
            }
        }

        fun readArray(): List<Any?> {
            val list = ArrayList<Any?>()
            pos++
            skipSpace()
            if (s[pos] == ']') return list.also { pos++ }
            while (true) {
                list += readValue()
                skipSpace()
                when (s[pos++]) {
                    ',' -> continue
                    ']' -> return list
                    else -> error("Expected ',' or ']' at ${pos - 1}")
                }
            }
        }

        fun readString(): String {
            require(s[pos] == '"') { "Expected string at $pos" }
            pos++
            val out = StringBuilder()
            while (true) {
                val c = s[pos++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = s[pos++]) {
                        'n' -> out.append('\n')
                        't' -> out.append('\t')
                        'r' -> out.append('\r')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'u' -> out.append(s.substring(pos, pos + 4).toInt(16).toChar()).also { pos += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }

        fun readNumber(): Any {
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
            val text = s.substring(start, pos)
            // Whole numbers come back as Long even when they are small, unlike org.json's
            // JSONTokener, which gives an Integer for a value that fits in an int; text with a dot
            // or an exponent, or too large for a Long, becomes a Double instead.
            return text.toLongOrNull() ?: text.toDouble()
        }
    }
}

/** Typed views of parsed JSON values, with the defaults the data files rely on. */
@Suppress("UNCHECKED_CAST")
internal fun obj(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.objs(key: String): List<Map<String, Any?>> =
    (this[key] as? List<Any?>).orEmpty().map { obj(it) }

internal fun Map<String, Any?>.str(key: String, default: String = ""): String =
    this[key]?.let { if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString() } ?: default

internal fun Map<String, Any?>.long(key: String, default: Long = 0L): Long =
    (this[key] as? Number)?.toLong() ?: this[key]?.toString()?.toLongOrNull() ?: default

internal fun Map<String, Any?>.bool(key: String): Boolean = this[key] == true

internal fun Map<String, Any?>.list(key: String): List<Any?> = this[key] as? List<Any?> ?: emptyList()
