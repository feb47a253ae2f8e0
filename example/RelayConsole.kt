package com.velronix.simrelay

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs a script against the real MainActivity, one line at a time, and prints what
 * comes back. Run it with: mvn test -Dtest=RelayConsole -Dscript=example/relay.script
 *
 *   call METHOD {json}                  a channel call from the Flutter UI
 *   sims SUBID:SLOT:CARRIER:NUMBER ...  the SIM cards the device holds
 *   grant PERMISSION ...                the user answers the permission dialog
 *   sent ok|CODE, delivered ok|CODE     the radio answers the SMS sends not yet answered
 *   boot ACTION                         Android sends that broadcast
 *   wait SECONDS                        time passes
 */
@RunWith(RobolectricTestRunner::class)
class RelayConsole {
    @Test
    fun run() {
        val script = System.getProperty("script") ?: error("Give a script: -Dscript=example/relay.script")
        val host = RelayHost()
        try {
            File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { line ->
                    println("> $line")
                    println(runCatching { runLine(host, line) }.getOrElse { "error: ${it.message}" })
                }
        } finally {
            host.close()
        }
    }

    private fun runLine(host: RelayHost, line: String): String {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when (word) {
            "call" -> {
                val json = rest.substringAfter(' ', "").trim()
                val arguments = if (json.isEmpty()) null else fromJson(JSONTokener(json).nextValue())
                format(host.call(rest.substringBefore(' '), arguments))
            }
            "sims" -> host.sims(words).let { "${words.size} SIM(s)" }
            "grant" -> host.grant(words).joinToString("\n") { format(it) }
            "sent", "delivered" ->
                "${host.radio(word, if (rest == "ok") Activity.RESULT_OK else rest.toInt())} broadcast(s)"
            "boot" -> host.boot(rest).let { "sent $rest" }
            "wait" -> host.wait(rest.toDouble()).let { "waited ${rest}s" }
            else -> "unknown line: $word"
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun format(reply: Any?): String = when (reply) {
        RelayHost.NOT_IMPLEMENTED -> "notImplemented"
        RelayHost.WAITING -> "(waiting for the user)"
        // org.json escapes every slash; they are shown plain.
        else -> when (val json = JSONObject.wrap(reply)) {
            is JSONObject -> json.toString(2)
            is JSONArray -> json.toString(2)
            else -> json.toString()
        }.replace("\\/", "/")
    }
}
