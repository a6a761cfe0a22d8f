/*
 * Builds the chat's list of Items: fromRows maps stored history rows once, while apply folds
 * streamed TurnEvents into an existing list one at a time and returns a new list. Row keys are
 * id:index and live keys are a prefix, a kind and the caller's counter n, so each event needs its
 * own n to keep keys unique. A live Thinking item stays open until a text, new step, card, first
 * wait, error or Done closes it through endThinking.
 */
package com.veltenex.mira.ui

import com.veltenex.mira.data.DeckRef
import com.veltenex.mira.data.Row
import com.veltenex.mira.data.TurnEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pick a card's labelled fields from its args (arrays are joined, blank values skipped). */
fun cardLines(card: String, obj: JsonObject): List<Pair<String, String>> {
    // Gives null for a missing key, a blank value or the literal "null"; arrays are joined, and
    // any other shape yields null instead of throwing.
    fun v(key: String): String? {
        val el = obj[key] ?: return null
        return when (el) {
            is JsonPrimitive -> el.content.takeIf { it.isNotBlank() && it != "null" }
            else -> runCatching { el.jsonArray.joinToString("、") { it.jsonPrimitive.content } }
                .getOrNull()?.takeIf { it.isNotBlank() }
        }
    }
    // Key-to-label pairs in display order; unknown card types fall back to name and title.
    val keys: List<Pair<String, String>> = when (card) {
        "adopt_template" -> listOf("name" to "名字", "subject" to "主题", "content" to "内容")
        "marketing_task" -> listOf("name" to "任务名", "template" to "模板", "mailbox" to "发信邮箱", "daily_limit" to "每天最多")
        "search_task" -> listOf("title" to "任务名", "countries" to "国家", "customer_types" to "客户类型", "keywords" to "产品词", "per_day" to "每天", "days" to "持续天数")
        "send_email" -> listOf("to" to "收件人", "subject" to "主题", "body" to "正文")
        "mailbox" -> listOf("email" to "邮箱", "sender_name" to "发件人")
        "trade_report" -> listOf("keyword" to "产品")
        "delete" -> listOf("label" to "要删的", "name" to "要删的")
        "template" -> listOf("name" to "名字", "subject" to "主题", "content" to "内容")
        else -> listOf("name" to "名字", "title" to "标题")
    }
    // Values are cut to 300 characters; distinctBy on the label keeps only the first present key,
    // so a delete card's label beats its name.
    return keys.mapNotNull { (k, label) -> v(k)?.let { label to it.take(300) } }.distinctBy { it.first }
}

/** Convert history rows into Items (keys: id:index). */
fun fromRows(rows: List<Row>): List<Item> = rows.mapIndexedNotNull { i, row ->
    val key = "${row.id}:$i"
    // Dropped rows still advance i, so keys stay tied to row position. User text loses everything
    // up to a fixed marker, or is kept whole without it.
    when (row.role) {
        "thinking" -> Item.Thinking(key, row.content)
        "tool" -> row.name?.let { Item.Step(key, Labels.tool(it), row.status ?: "done") }
        "customer_list" -> Item.Customers(key, row.count)
        "card" -> Item.Card(key, row.card ?: "", row.action_id ?: "", row.args ?: JsonObject(emptyMap()), row.status ?: "pending", row.result)
        "user" -> Item.User(key, row.content.substringAfter("[手机上的请求，现在在电脑上接着做] "))
        "assistant" -> if (row.content.isNotBlank()) Item.Mira(key, row.content, quickReplies(row.report), decks(row.report)) else null
        else -> null
    }
}

/**
 * At most four replies; a missing or malformed entry gives an empty list.
 */
private fun quickReplies(report: JsonObject?): List<String> =
    runCatching { report?.get("quick")?.jsonArray?.map { it.jsonPrimitive.content } }.getOrNull().orEmpty().take(4)

private fun decks(report: JsonObject?): List<DeckRef> =
    runCatching {
        // Entries without task_id are skipped; one non-object entry empties the whole list.
        report?.get("decks")?.jsonArray?.mapNotNull { e ->
            val o = e.jsonObject
            DeckRef(
                task_id = o["task_id"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                title = o["title"]?.jsonPrimitive?.content ?: "",
            )
        }
    }.getOrNull().orEmpty()

fun List<Item>.endThinking(): List<Item> = map { if (it is Item.Thinking && it.live) it.copy(live = false) else it }

/** Fold one server event into the item list. `prefix` scopes the generated keys so they
 *  can't collide with row keys (`id:index`). */
fun List<Item>.apply(ev: TurnEvent, n: Int, prefix: String = "live"): List<Item> {
    val last = lastOrNull()
    return when (ev) {
        is TurnEvent.Thinking -> when {
            // Consecutive deltas extend the open item: "a" then "b" give one item "ab".
            last is Item.Thinking && last.live -> dropLast(1) + last.copy(text = last.text + ev.delta)
            else -> this + Item.Thinking("$prefix-think-$n", ev.delta, live = true)
        }
        is TurnEvent.Text -> {
            val flushed = endThinking()
            val tail = flushed.lastOrNull()
            // Only a tail Mira item with this prefix grows, so text never merges into a message
            // loaded from rows.
            if (tail is Item.Mira && tail.key.startsWith("$prefix-")) flushed.dropLast(1) + tail.copy(text = tail.text + ev.delta)
            else flushed + Item.Mira("$prefix-text-$n", ev.delta)
        }
        is TurnEvent.Tool -> if (ev.name in Labels.COMPUTER) endThinking() else {
            // Tools in Labels.COMPUTER add no step and only close thinking.
            val label = Labels.tool(ev.name)
            // A repeat event updates the newest running step with that label, leaving thinking
            // open.
            val running = indexOfLast { it is Item.Step && it.label == label && it.status == "running" }
            if (running >= 0) toMutableList().also { it[running] = (it[running] as Item.Step).copy(status = ev.status) }
            else endThinking() + Item.Step("$prefix-step-$n", label, ev.status)
        }
        is TurnEvent.Card -> endThinking() + Item.Card("$prefix-card-$n", ev.card, ev.actionId, ev.args, "pending")
        is TurnEvent.Deferred -> if (any { it is Item.Waiting && it.tool == ev.tool }) this
            else endThinking() + Item.Waiting("$prefix-wait-$n", ev.tool)
        is TurnEvent.Customers -> this + Item.Customers("$prefix-cust-$n", ev.count)
        is TurnEvent.Notice -> this + Item.Problem("$prefix-note-$n", ev.message)
        is TurnEvent.Error -> endThinking() + Item.Problem("$prefix-err-$n", ev.message)
        TurnEvent.Done -> endThinking()
        TurnEvent.End -> this
    }
}
