/*
 * Plain stand-ins for what Mira's server runs models for (test and start code only): the chat's
 * language model, which answers from the user's words and the org's state, with a card when the
 * words ask for work (find customers, automatic mailing, a reply to an inbox mail) and its
 * follow-up once the card is decided; the in-call turn; speech recognition, which reports how long
 * and how loud the audio was; speech synthesis by Debian's espeak-ng where installed, else a
 * silent WAV as long as the text.
 */
package com.veltenex.mira.stubs

import com.veltenex.mira.data.Row
import com.veltenex.mira.data.VoiceCall
import com.veltenex.mira.stubs.StubServer.Companion.str
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object StubMind {
    private val CARD_NAMES = mapOf("search_task" to "搜索任务", "marketing_task" to "营销任务", "send_email" to "邮件")

    /** One chat turn: stores the rows as it goes, so a stopped turn keeps what was said. */
    fun turn(s: StubServer, a: StubServer.Account, c: StubServer.Conv, text: String, afterCard: Boolean, emit: (String, JsonObject) -> Unit) {
        fun row(r: Row) = synchronized(s.lock) { c.rows += r; c.updated = System.currentTimeMillis() }
        fun obj(vararg kv: Pair<String, Any>) = buildJsonObject {
            kv.forEach { (k, v) -> if (v is Int) put(k, v) else if (v is JsonObject) put(k, v) else put(k, v.toString()) }
        }
        val decks = synchronized(s.lock) {
            JsonArray(a.org.tasks.filter { it.conv == c.id }.map { obj("task_id" to it.task.id, "title" to it.task.title) })
        }
        fun say(words: String) {
            row(Row(s.id("row"), "assistant", words, report = buildJsonObject { put("decks", decks) }, at = s.iso(System.currentTimeMillis())))
            words.chunked(12).forEach { emit("text", obj("delta" to it)) }
        }
        row(Row(s.id("row"), "user", text, at = s.iso(System.currentTimeMillis())))
        synchronized(s.lock) { if (c.title == "新对话") c.title = text.take(16) }
        if (text.length > 2000) {
            emit("error", obj("message" to "这句话太长了，拆成几句再发")); emit("done", obj()); return
        }
        if (afterCard) {
            val card = synchronized(s.lock) { c.rows.lastOrNull { it.role == "card" } }
            val name = CARD_NAMES[card?.card] ?: "这件事"
            say(when (card?.status) {
                "done" -> "好的，${name}办好了。" + when (card.card) {
                    "search_task" -> "找到 **${card.result?.str("found")}** 家客户，可以在动态里看进度，也可以刷卡片挑客户。"
                    "send_email" -> "邮件已经发给 ${card.result?.str("sent")}。"
                    else -> "可以在动态里开关它。"
                }
                "failed" -> "${name}没做成：${card.result?.str("error")}"
                else -> "好，${name}先不做。"
            })
            emit("done", obj()); return
        }

        val thought = "用户说：「${text.take(40)}」。先看看客户池里有哪些相关的客户。"
        row(Row(s.id("row"), "thinking", thought))
        thought.chunked(16).forEach { emit("reasoning", obj("delta" to it)) }
        emit("tool", obj("name" to "list_customers", "status" to "running"))
        val (org, all) = synchronized(s.lock) { a.org to a.org.customers.toList() }
        // The reply comes from substring matching, not a model. A customer counts as relevant when
        // its non-blank name, country or industry occurs in the message, ignoring case.
        val hits = all.filter { c -> listOf(c.name, c.country, c.industry).any { it.isNotBlank() && text.contains(it, true) } }
        row(Row(s.id("row"), "tool", name = "list_customers", status = "done"))
        emit("tool", obj("name" to "list_customers", "status" to "done"))
        if (hits.isNotEmpty()) {
            row(Row(s.id("row"), "customer_list", count = hits.size))
            emit("customer_list", obj("count" to hits.size))
        }

        val mail = Regex("收件箱 id：(\\w+)").find(text)?.groupValues?.get(1)?.let { id -> synchronized(s.lock) { org.inbox.firstOrNull { it.id == id } } }
        val countries = all.map { it.country }.filter { it.isNotBlank() && text.contains(it) }.distinct()
        val industries = all.map { it.industry }.filter { it.isNotBlank() && text.contains(it) }.distinct()
        // Cards are chosen by keyword. An inbox id comes first, then any 找, then 营销 or 自动发.
        val card: Pair<String, JsonObject>? = when {
            mail != null -> "send_email" to obj("to" to mail.from_email,
                "subject" to if (mail.subject.startsWith("Re:")) mail.subject else "Re: ${mail.subject}",
                "body" to "Hi ${mail.who},\n\nThank you for your mail about \"${mail.subject}\". We will get back to you with the details shortly.\n\nBest regards,\n${a.user.name}")
            text.contains("找") -> "search_task" to buildJsonObject {
                put("title", (countries + industries).joinToString("").ifBlank { text.take(12) } + "客户")
                put("countries", JsonArray(countries.map(::JsonPrimitive))); put("keywords", JsonArray(industries.map(::JsonPrimitive)))
                put("per_day", 5); put("days", 3)
            }
            text.contains("营销") || text.contains("自动发") -> "marketing_task" to obj("name" to text.take(12),
                "template" to "首封开发信", "mailbox" to org.mailbox, "daily_limit" to 30)
            else -> null
        }
        if (text.contains("文件")) emit("deferred", obj("tool" to "write_file"))
        if (card != null && card.first != "search_task" && !org.ready)
            emit("notice", obj("message" to "发信邮箱还没配好：发邮件前要先在电脑上配好邮箱"))

        val answer = buildString {
            append("**收到**：${text.take(40)}\n\n")
            if (hits.isEmpty()) append("客户池里暂时没有对得上的客户（一共 ${all.size} 家）。")
            else {
                append("客户池里相关的有 **${hits.size}** 家：\n\n")
                hits.forEach { append("- ${it.name}（${it.country} · ${it.industry}）\n") }
            }
            if (card != null) append("\n下面这张卡确认一下，我就去做。")
        }
        say(answer)
        if (card != null) {
            val id = s.id("act")
            row(Row(s.id("row"), "card", card = card.first, action_id = id, args = card.second, status = "pending"))
            emit("card", obj("card" to card.first, "action_id" to id, "args" to card.second))
        }
        emit("done", obj())
    }

    /** One turn of a voice call: answers the words, and ends the call when they say goodbye. */
    fun callTurn(s: StubServer, a: StubServer.Account, call: VoiceCall, text: String, emit: (String, JsonObject) -> Unit) {
        val bye = listOf("再见", "挂了", "没有了", "就这样").any { text.contains(it) }
        val words = if (bye) "好，那先这样，再见。" else "收到：${text}。我记在对话里了，还有别的吗？"
        synchronized(s.lock) {
            s.convs.firstOrNull { it.id == call.conversation_id && it.owner == a.user.id }?.rows?.let {
                it += Row(s.id("row"), "user", text); it += Row(s.id("row"), "assistant", words)
            }
        }
        words.chunked(8).forEach { emit("text", buildJsonObject { put("delta", it) }) }
        if (bye) emit("end", buildJsonObject { })
        emit("done", buildJsonObject { })
    }

    /** Speech recognition stand-in: silence gives nothing; sound gives how long it lasted. */
    fun transcript(wav: ByteArray, rate: Int): String {
        // No words are recognised here. Samples are read as 16-bit little-endian after a 44-byte
        // header. A clip whose RMS is under 300 gives an empty string; otherwise only its length
        // is reported. For example, 9600 samples at 16 000 Hz gives 0.6 seconds, whereas a real
        // recogniser returns what was said.
        val pcm = ByteBuffer.wrap(wav, 44.coerceAtMost(wav.size), maxOf(0, wav.size - 44)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val n = pcm.remaining()
        if (n == 0) return ""
        var sum = 0.0
        while (pcm.hasRemaining()) { val v = pcm.get().toDouble(); sum += v * v }
        if (sqrt(sum / n) < 300) return ""
        return "听到一段 %.1f 秒的话".format(n.toDouble() / rate)
    }

    /** Speech synthesis stand-in: espeak-ng's WAV, or silence as long as the text without it. */
    fun speech(text: String): ByteArray = runCatching {
        val p = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", text).redirectErrorStream(false).start()
        p.inputStream.readBytes().also { p.waitFor(); check(it.size > 44) }
    }.getOrElse {
        val rate = 16000
        // Without espeak-ng the audio is silence rather than speech. It lasts text.length / 5
        // seconds of 16-bit mono at 16 000 Hz, so 10 characters give 2 s, or 64 000 bytes.
        val data = ByteArray(text.length * rate / 5 * 2)
        val out = ByteArrayOutputStream()
        val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        head.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        out.write(head.array()); out.write(data)
        out.toByteArray()
    }
}
