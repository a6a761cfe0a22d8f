package com.veltenex.mira.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Parses Mira's SSE wire into [TurnEvent]s. */
object Sse {

    private val json = Json { ignoreUnknownKeys = true }

    /** Incremental `event:`/`data:` accumulator. Feed lines; get `(event, data)` on blank-line dispatch. */
    class Parser {
        private var event = "message"
        private val data = StringBuilder()

        /** Feed one line (without the trailing `\n`). Returns `(event, data)` when a frame completes. */
        fun line(raw: String): Pair<String, String>? {
            val l = raw.trimEnd()
            if (l.isEmpty()) {
                if (data.isEmpty()) return null
                val frame = event to data.toString()
                event = "message"; data.clear()
                return frame
            }
            if (l.startsWith(":")) return null // comment / keepalive
            val i = l.indexOf(':')
            val field = if (i < 0) l else l.substring(0, i)
            val value = if (i < 0) "" else l.substring(i + 1).removePrefix(" ")
            when (field) {
                "event" -> event = value
                "data" -> { if (data.isNotEmpty()) data.append('\n'); data.append(value) }
            }
            return null
        }
    }

    /** Map one (event, data) frame to a [TurnEvent], or null for unknown/malformed. */
    fun toEvent(type: String, data: String): TurnEvent? {
        val o = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
        fun s(key: String) = o[key]?.jsonPrimitive?.content ?: ""
        return when (type) {
            "text" -> TurnEvent.Text(s("delta"))
            "reasoning" -> TurnEvent.Thinking(s("delta"))
            "tool" -> TurnEvent.Tool(s("name"), s("status"))
            "card" -> TurnEvent.Card(
                card = s("card"),
                actionId = s("action_id"),
                args = o["args"]?.jsonObject ?: JsonObject(emptyMap()),
            )
            "deferred" -> TurnEvent.Deferred(s("tool"))
            "notice" -> TurnEvent.Notice(s("message"))
            "customer_list" -> TurnEvent.Customers(o["count"]?.jsonPrimitive?.intOrNull ?: 0)
            "error" -> TurnEvent.Error(s("message"))
            "end" -> TurnEvent.End
            "done" -> TurnEvent.Done
            else -> null
        }
    }
}
