/*
 * Stand-in for Mira's server, which can't be had here (test and start code only, never shipped).
 * A JDK HttpServer on a free port of this machine answers every endpoint that data/Api calls, with
 * the JSON shapes of the data/ classes and the event stream that data/Sse.kt parses. It keeps its state in
 * memory and computes each answer from it and the request: orgs with their customers, sent mails,
 * inbox, search and marketing tasks and swipes; accounts with salted password hashes and rotating
 * tokens; conversations and their rows; cards to confirm or cancel; voice calls and phone notices,
 * held by long polls. It starts from seed.json beside it. The language model, speech recognition
 * and speech synthesis are the plain stand-ins in StubMind.kt. One endpoint of its own,
 * POST /api/stub/queue, queues a call or a notice for an account.
 */
package com.veltenex.mira.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.veltenex.mira.data.Activity
import com.veltenex.mira.data.AppVersion
import com.veltenex.mira.data.CallMoved
import com.veltenex.mira.data.Conversation
import com.veltenex.mira.data.CountryCount
import com.veltenex.mira.data.CustomerBrief
import com.veltenex.mira.data.CustomerDetail
import com.veltenex.mira.data.CustomerMail
import com.veltenex.mira.data.Deck
import com.veltenex.mira.data.DeckCard
import com.veltenex.mira.data.Event
import com.veltenex.mira.data.Mail
import com.veltenex.mira.data.MailStats
import com.veltenex.mira.data.MailTotals
import com.veltenex.mira.data.MarketingTask
import com.veltenex.mira.data.PhoneNotice
import com.veltenex.mira.data.Row
import com.veltenex.mira.data.SearchTask
import com.veltenex.mira.data.Today
import com.veltenex.mira.data.Tokens
import com.veltenex.mira.data.Trend
import com.veltenex.mira.data.TrendPoint
import com.veltenex.mira.data.User
import com.veltenex.mira.data.VoiceCall
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubServer(seed: String = StubServer::class.java.getResource("seed.json")!!.readText()) {
    /** A refused request: the status and the `detail` that Api.error reads. */
    class Http(val code: Int, message: String) : Exception(message)

    class Org(val company: String, val mailbox: String, val ready: Boolean, var credits: Int) {
        val customers = mutableListOf<CustomerDetail>()
        val added = mutableMapOf<String, Long>()          // customer id → when a task found it
        val sent = mutableListOf<Sent>()
        val inbox = mutableListOf<Mail>()
        val tasks = mutableListOf<Task>()
        val marketing = mutableListOf<Pair<String, MarketingTask>>()   // conversation id → task
        val swipes = mutableListOf<Pair<String, String>>()             // customer id → action
    }
    class Sent(val customer: String, val subject: String, val status: String, val at: Long,
               val replied: Boolean = false, val intent: String = "", val round: Int = 1)
    class Task(var task: SearchTask, val conv: String, val customers: List<String>)
    class Account(var user: User, var salt: String, var hash: String, val org: Org)
    class Conv(val id: String, val owner: String, var title: String, val kind: String = "chat") {
        var unread = 0
        var updated = System.currentTimeMillis()
        val rows = mutableListOf<Row>()
        val events = mutableListOf<Event>()
    }
    class Call(var call: VoiceCall, val owner: String, var queued: Boolean = true)

    internal val lock = Object()
    internal val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; explicitNulls = false }
    internal val orgs = mutableListOf<Org>()
    internal val accounts = mutableMapOf<String, Account>()          // user id → account
    private val access = mutableMapOf<String, String>()               // access token → user id
    private val refresh = mutableMapOf<String, String>()              // refresh token → user id
    internal val convs = mutableListOf<Conv>()
    internal val calls = mutableListOf<Call>()
    private val notices = mutableMapOf<String, MutableList<PhoneNotice>>()   // user id → notices
    private var seq = 0
    /** What /api/app/version answers. */
    @Volatile var version = AppVersion()
    /** Pause between streamed events, so a turn takes a while as the real one does. */
    @Volatile var pace = 40L

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { handle(it) }
    }
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init { load(json.decodeFromString<SeedFile>(seed)) }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    internal fun id(prefix: String) = prefix + (++seq) + UUID.randomUUID().toString().take(6)
    internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    // --- seed ---------------------------------------------------------------

    @Serializable private class SeedFile(val version: AppVersion = AppVersion(), val orgs: List<SeedOrg> = emptyList())
    @Serializable private class SeedOrg(
        val company: String, val mailbox: String = "", val ready: Boolean = true, val credits: Int = 0,
        val users: List<SeedUser> = emptyList(), val customers: List<CustomerDetail> = emptyList(),
        val sent: List<SeedSent> = emptyList(), val inbox: List<SeedMail> = emptyList(),
        val conversations: List<SeedConv> = emptyList())
    @Serializable private class SeedUser(val email: String, val password: String, val name: String = "",
        val role: String = "", val must_change_password: Boolean = false)
    @Serializable private class SeedSent(val customer: String, val subject: String, val status: String = "sent",
        val days_ago: Int = 0, val replied: Boolean = false, val intent: String = "", val round: Int = 1)
    @Serializable private class SeedMail(val id: String, val customer: String = "", val from_email: String,
        val from_name: String = "", val subject: String = "", val body_text: String = "", val hours_ago: Int = 0,
        val is_read: Boolean = false)
    @Serializable private class SeedTask(val title: String, val countries: List<String> = emptyList(),
        val keywords: List<String> = emptyList(), val per_day: Int = 5, val days: Int = 3)
    @Serializable private class SeedConv(val user: String, val title: String, val tasks: List<SeedTask> = emptyList(),
        val marketing: List<MarketingTask> = emptyList(), val messages: List<JsonObject> = emptyList())

    private fun load(s: SeedFile) {
        version = s.version
        val now = System.currentTimeMillis()
        for (o in s.orgs) {
            val org = Org(o.company, o.mailbox, o.ready, o.credits)
            orgs += org
            org.customers += o.customers
            o.sent.forEach { org.sent += Sent(it.customer, it.subject, it.status, now - it.days_ago * DAY, it.replied, it.intent, it.round) }
            o.inbox.forEach {
                org.inbox += Mail(it.id, org.mailbox, it.from_email, it.from_name, it.subject, it.body_text.take(80), it.is_read,
                    received_at = iso(now - it.hours_ago * 3_600_000L), to_email = org.mailbox, body_text = it.body_text)
            }
            o.users.forEach { addAccount(it.email, it.password, it.name, it.role, org, it.must_change_password) }
            for (c in o.conversations) {
                val owner = accounts.values.first { it.user.email == c.user }
                val conv = Conv(id("conv"), owner.user.id, c.title).also { convs += it }
                c.messages.forEach { m -> conv.rows += Row(id("row"), m.str("role"), m.str("content"), at = iso(now)) }
                c.tasks.forEach { newTask(org, conv, it.title, it.countries, it.keywords, it.per_day, it.days) }
                c.marketing.forEach { org.marketing += conv.id to it }
            }
        }
    }

    // --- state rules ----------------------------------------------------------

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun addAccount(email: String, password: String, name: String, role: String, org: Org, must: Boolean = false): Account {
        val salt = UUID.randomUUID().toString()
        val u = User(id("u"), email.lowercase(), name, "org${orgs.indexOf(org) + 1}", role, must)
        return Account(u, salt, hash(salt, password), org).also { accounts[u.id] = it }
    }

    private fun checkPassword(p: String) { if (p.length < 8) throw Http(422, "密码至少 8 位") }

    private fun tokens(a: Account): JsonElement {
        val t = Tokens(id("at-"), id("rt-"), a.user)
        access[t.access] = a.user.id; refresh[t.refresh] = a.user.id
        return json.encodeToJsonElement(t)
    }

    private fun who(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return access[token]?.let { accounts[it] } ?: throw Http(401, "请重新登录")
    }

    /** A task finds the org's customers that fit its countries and keywords, as many as its days allow. */
    internal fun newTask(org: Org, conv: Conv, title: String, countries: List<String>, keywords: List<String>, perDay: Int, days: Int): Task {
        val fits = org.customers.filter { c ->
            (countries.isEmpty() || c.country in countries) &&
                (keywords.isEmpty() || keywords.any { k -> listOf(c.name, c.industry, c.search_tag, c.intro).any { it.contains(k, true) } })
        }.take(perDay * days)
        val now = System.currentTimeMillis()
        fits.forEach { org.added.putIfAbsent(it.id, now) }
        val params = buildJsonObject {
            put("countries", JsonArray(countries.map(::JsonPrimitive))); put("keywords", JsonArray(keywords.map(::JsonPrimitive)))
            put("per_day", perDay)
        }
        val t = Task(SearchTask(id("task"), title, "running", params, fits.size, perDay * days, fits.size, 1, days), conv.id, fits.map { it.id })
        org.tasks += t
        conv.events += Event("task", "建了搜索任务「$title」，找到 ${fits.size} 家", iso(now))
        return t
    }

    private fun mails(org: Org, customer: String) = org.sent.filter { it.customer == customer }
        .map { CustomerMail(it.subject, it.status, it.round, iso(it.at), it.replied) }

    private fun brief(c: CustomerDetail) = CustomerBrief(c.id, c.name, c.domain, c.country, c.industry, c.contacts_status)

    private fun conv(a: Account, id: String) = convs.firstOrNull { it.id == id && it.owner == a.user.id } ?: throw Http(404, "没有这个对话")

    internal fun reportsConv(owner: String) = convs.firstOrNull { it.owner == owner && it.kind == "reports" }
        ?: Conv(id("conv"), owner, "Mira 汇报", "reports").also { convs += it }

    private fun conversation(c: Conv) = Conversation(c.id, c.title, c.kind, c.unread, iso(c.updated))

    /** Sent mails over the last [days] days (0: all), counted in the phone's zone [tz] (minutes east of UTC). */
    private fun stats(org: Org, days: Int, tz: Int): MailStats {
        val zone = ZoneOffset.ofTotalSeconds(tz * 60)
        fun day(ms: Long) = Instant.ofEpochMilli(ms).atOffset(zone).toLocalDate()
        val today = LocalDate.now(zone)
        val from = if (days > 0) today.minusDays(days - 1L) else org.sent.minOfOrNull { day(it.at) } ?: today
        val sent = org.sent.filter { !day(it.at).isBefore(from) }
        val reached = sent.count { it.status == "sent" }
        val replied = sent.count { it.replied }
        val span = ChronoUnit.DAYS.between(from, today) + 1
        val step = if (span <= 31) 1L else 7L
        val points = (0 until span step step).map { off ->
            val start = from.plusDays(off); val end = start.plusDays(step)
            val inside = sent.filter { val d = day(it.at); !d.isBefore(start) && d.isBefore(end) }
            TrendPoint("%02d-%02d".format(start.monthValue, start.dayOfMonth), inside.size, inside.count { it.replied })
        }
        val country = { s: Sent -> org.customers.firstOrNull { it.id == s.customer }?.country ?: "" }
        return MailStats(
            days,
            MailTotals(sent.size, sent.count { it.status == "failed" }, sent.count { it.status == "bounced" }, replied,
                if (reached == 0) 0.0 else replied.toDouble() / reached, reached),
            Trend(if (step == 1L) "day" else "week", points),
            sent.groupBy(country).map { (k, v) -> CountryCount(k, v.size, v.count { it.replied }) }.sortedByDescending { it.sent },
            sent.filter { it.replied && it.intent.isNotBlank() }.groupingBy { it.intent }.eachCount(),
        )
    }

    private fun activity(a: Account, c: Conv): Activity {
        val org = a.org
        val tasks = org.tasks.filter { it.conv == c.id }
        val today = LocalDate.now(ZoneOffset.UTC)
        fun isToday(ms: Long) = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toLocalDate() == today
        val mine = tasks.flatMap { it.customers }.distinct()
        return Activity(
            tasks.map { it.task },
            org.marketing.filter { it.first == c.id }.map { it.second },
            Today(org.added.count { isToday(it.value) }, org.sent.count { isToday(it.at) }, org.inbox.count { isToday(Instant.parse(it.received_at).toEpochMilli()) }),
            mine.sortedByDescending { org.added[it] ?: 0 }.take(5).mapNotNull { id -> org.customers.firstOrNull { it.id == id }?.let(::brief) },
            c.events.reversed().take(10),
        )
    }

    /** The card's action, done for real: it makes the task, the marketing task or the mail it shows. */
    internal fun act(a: Account, c: Conv, card: String, args: JsonObject): JsonObject {
        val org = a.org
        fun list(k: String) = runCatching { args[k]!!.jsonArray.map { it.jsonPrimitive.content } }
            .getOrElse { args.str(k).split(',', '、').map(String::trim).filter(String::isNotEmpty) }
        return when (card) {
            "search_task" -> {
                val t = newTask(org, c, args.str("title"), list("countries"), list("keywords"),
                    args.str("per_day").toIntOrNull() ?: 5, args.str("days").toIntOrNull() ?: 3)
                buildJsonObject { put("task_id", t.task.id); put("found", t.task.added) }
            }
            "marketing_task" -> {
                val m = MarketingTask(id("mk"), args.str("name"), args.str("mailbox").ifBlank { org.mailbox },
                    daily_limit = args.str("daily_limit").toIntOrNull() ?: 50)
                org.marketing += c.id to m
                c.events += Event("marketing", "建了营销任务「${m.name}」", iso(System.currentTimeMillis()))
                buildJsonObject { put("marketing_id", m.id) }
            }
            "send_email" -> {
                val to = args.str("to")
                val customer = org.customers.firstOrNull { to.substringAfter('@') == it.domain }
                    ?: throw Http(422, "收件人不在客户池里：$to")
                val round = org.sent.count { it.customer == customer.id } + 1
                org.sent += Sent(customer.id, args.str("subject"), "sent", System.currentTimeMillis(), round = round)
                c.events += Event("mail", "给 ${customer.name} 发了邮件", iso(System.currentTimeMillis()))
                buildJsonObject { put("sent", to) }
            }
            else -> buildJsonObject { }
        }
    }

    // --- HTTP -------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            when (val reply = route(ex, ex.requestMethod, ex.requestURI.path.trimEnd('/').split('/').drop(2), q, body)) {
                is ByteArray -> send(ex, 200, reply, "audio/wav")
                is JsonElement -> send(ex, 200, reply.toString().toByteArray(), "application/json")
                else -> {}   // streamed already
            }
        } catch (e: Http) {
            runCatching { send(ex, e.code, buildJsonObject { put("detail", e.message) }.toString().toByteArray(), "application/json") }
        } catch (_: IOException) {
            // the app went away mid-answer (a stopped turn): what was said is kept
        } catch (e: Exception) {
            runCatching { send(ex, 500, buildJsonObject { put("detail", e.toString()) }.toString().toByteArray(), "application/json") }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val ok = buildJsonObject { put("ok", true) }

    /** [p] is the path after /api, split at slashes. */
    private fun route(ex: HttpExchange, m: String, p: List<String>, q: Map<String, String>, raw: ByteArray): Any? {
        val b = if (raw.isEmpty() || p.getOrNull(1) == "listen") JsonObject(emptyMap()) else json.parseToJsonElement(String(raw)).jsonObject
        val path = p.joinToString("/")
        // unauthenticated
        synchronized(lock) {
            when ("$m $path") {
                "POST auth/login" -> {
                    val a = accounts.values.firstOrNull { it.user.email == b.str("email").lowercase() }
                    if (a == null || a.hash != hash(a.salt, b.str("password"))) throw Http(401, "邮箱或密码不对")
                    return tokens(a)
                }
                "POST auth/register" -> {
                    val email = b.str("email").lowercase()
                    if (!email.contains('@')) throw Http(422, "邮箱格式不对")
                    if (b.str("company").isBlank()) throw Http(422, "请填写公司名")
                    if (b.str("agree") != "true") throw Http(422, "请先同意用户协议和隐私政策")
                    checkPassword(b.str("password"))
                    if (accounts.values.any { it.user.email == email }) throw Http(409, "这个邮箱已经注册过了")
                    val org = Org(b.str("company"), "", false, 0).also { orgs += it }
                    return tokens(addAccount(email, b.str("password"), b.str("name"), "owner", org))
                }
                "POST auth/refresh" -> {
                    val a = refresh.remove(b.str("refresh"))?.let { accounts[it] } ?: throw Http(401, "登录已过期，请重新登录")
                    return tokens(a)
                }
                "POST auth/logout" -> { refresh.remove(b.str("refresh")); return ok }
                "GET app/version" -> return json.encodeToJsonElement(version)
                "POST stub/queue" -> return queue(b)
            }
        }
        val me = synchronized(lock) { who(ex) }
        // long polls and streams hold no lock while they wait or write
        when {
            m == "GET" && path == "voice/calls/next" -> return nextCall(me, q["wait"]?.toIntOrNull() ?: 25)
            m == "GET" && path == "phone/notices" -> return notices(me, q["after"]?.toIntOrNull() ?: -1, q["wait"]?.toIntOrNull() ?: 25)
            m == "POST" && p.size == 3 && p[0] == "conversations" && p[2] == "messages" -> {
                val c = synchronized(lock) { conv(me, p[1]) }
                stream(ex) { emit -> StubMind.turn(this, me, c, b.str("content"), b.str("after_card") == "true", emit) }
                return null
            }
            m == "POST" && p.size == 4 && p[0] == "voice" && p[3] == "turn" -> {
                val call = synchronized(lock) { callOf(me, p[2]) }
                if (call.call.status !in setOf("answered", "talking")) throw Http(409, "通话已经结束")
                stream(ex) { emit -> StubMind.callTurn(this, me, call.call, b.str("text"), emit) }
                return null
            }
            m == "POST" && path == "voice/listen" -> return json.encodeToJsonElement(buildJsonObject {
                put("text", StubMind.transcript(raw, q["rate"]?.toIntOrNull() ?: 16000))
            })
            m == "POST" && path == "voice/speak" -> return StubMind.speech(b.str("text"))
        }
        synchronized(lock) {
            val org = me.org
            when {
                path == "auth/first-login" && m == "POST" -> {
                    checkPassword(b.str("new"))
                    me.salt = UUID.randomUUID().toString(); me.hash = hash(me.salt, b.str("new"))
                    me.user = me.user.copy(must_change_password = false)
                    return tokens(me)
                }
                path == "auth/password" && m == "POST" -> {
                    if (me.hash != hash(me.salt, b.str("old"))) throw Http(403, "原密码不对")
                    checkPassword(b.str("new"))
                    me.hash = hash(me.salt, b.str("new"))
                    // other devices must sign in again with the new password
                    refresh.values.removeAll { it == me.user.id }; access.values.removeAll { it == me.user.id }
                    return tokens(me)
                }
                path == "auth/delete" && m == "POST" -> {
                    if (me.hash != hash(me.salt, b.str("password"))) throw Http(403, "密码不对，账号没有注销")
                    accounts.remove(me.user.id); convs.removeAll { it.owner == me.user.id }
                    refresh.values.removeAll { it == me.user.id }; access.values.removeAll { it == me.user.id }
                    return ok
                }
                path == "auth/me" -> return buildJsonObject {
                    put("user", json.encodeToJsonElement(me.user))
                    put("setup", buildJsonObject { put("ready", org.ready) })
                }
                path == "conversations" && m == "GET" -> return buildJsonObject {
                    put("conversations", JsonArray(convs.filter { it.owner == me.user.id }.map { json.encodeToJsonElement(conversation(it)) }))
                }
                path == "conversations" && m == "POST" ->
                    return json.encodeToJsonElement(conversation(Conv(id("conv"), me.user.id, "新对话").also { convs += it }))
                p.size == 3 && p[0] == "conversations" && p[2] == "messages" -> {
                    val c = conv(me, p[1]); c.unread = 0
                    return buildJsonObject { put("messages", json.encodeToJsonElement(c.rows.toList())) }
                }
                p.size == 3 && p[0] == "actions" -> {
                    val (c, i) = convs.filter { it.owner == me.user.id }.firstNotNullOfOrNull { c ->
                        c.rows.indexOfFirst { it.role == "card" && it.action_id == p[1] }.takeIf { it >= 0 }?.let { c to it }
                    } ?: throw Http(404, "没有这张卡")
                    val row = c.rows[i]
                    if (row.status != "pending") throw Http(409, "这张卡已经处理过了")
                    if (p[2] == "cancel") { c.rows[i] = row.copy(status = "cancelled"); return ok }
                    val args = JsonObject((row.args ?: JsonObject(emptyMap())) + (b["args"]?.jsonObject ?: JsonObject(emptyMap())))
                    val result = try { act(me, c, row.card ?: "", args) } catch (e: Http) {
                        c.rows[i] = row.copy(status = "failed", result = buildJsonObject { put("error", e.message) }); throw e
                    }
                    c.rows[i] = row.copy(status = "done", args = args, result = result)
                    return result
                }
                path == "activity" -> return json.encodeToJsonElement(activity(me, conv(me, q["conv_id"] ?: "")))
                p.size == 3 && p[0] == "tasks" && p[2] == "control" -> {
                    val t = org.tasks.firstOrNull { it.task.id == p[1] } ?: throw Http(404, "没有这个任务")
                    val status = mapOf("pause" to "paused", "resume" to "running", "stop" to "stopped")[b.str("action")]
                        ?: throw Http(422, "不认识的操作：${b.str("action")}")
                    if (t.task.status == "stopped") throw Http(409, "任务已经停止了")
                    t.task = t.task.copy(status = status)
                    convs.firstOrNull { it.id == t.conv }?.events?.add(Event("task", "任务「${t.task.title}」：$status", iso(System.currentTimeMillis())))
                    return ok
                }
                p.size == 3 && p[0] == "tasks" && p[2] == "deck" -> {
                    val t = org.tasks.firstOrNull { it.task.id == p[1] } ?: throw Http(404, "没有这个任务")
                    val seen = org.swipes.map { it.first }.toSet()
                    val open = t.customers.filter { it !in seen }.mapNotNull { id -> org.customers.firstOrNull { it.id == id } }
                    return json.encodeToJsonElement(Deck(open.take(DECK).map {
                        DeckCard(it.id, it.name, it.domain, it.country, it.industry, it.intro, it.why, it.industry,
                            listOf(it.search_tag).filter(String::isNotBlank), it.contacts.size, it.contacts_status == "searching")
                    }, maxOf(0, open.size - DECK), t.customers.size))
                }
                path == "customers" -> {
                    val words = (q["q"] ?: "").split(' ').filter(String::isNotBlank)
                    val found = org.customers.filter { c ->
                        words.all { w -> listOf(c.name, c.domain, c.country, c.industry).any { it.contains(w, true) } }
                    }
                    return buildJsonObject { put("customers", json.encodeToJsonElement(found.map(::brief))); put("total", org.customers.size) }
                }
                p.size == 2 && p[0] == "customers" -> {
                    val c = org.customers.firstOrNull { it.id == p[1] } ?: throw Http(404, "没有这个客户")
                    return json.encodeToJsonElement(c.copy(mails = mails(org, c.id)))
                }
                p.size == 3 && p[0] == "customers" && p[2] == "swipe" -> {
                    if (org.customers.none { it.id == p[1] }) throw Http(404, "没有这个客户")
                    when (val act = b.str("action")) {
                        "undo" -> org.swipes.indexOfLast { it.first == p[1] }.takeIf { it >= 0 }?.let { org.swipes.removeAt(it) }
                            ?: throw Http(409, "这张卡还没刷过")
                        "like", "no", "skip" -> org.swipes += p[1] to act
                        else -> throw Http(422, "不认识的操作：$act")
                    }
                    return ok
                }
                path == "marketing/stats" ->
                    return json.encodeToJsonElement(stats(org, q["days"]?.toIntOrNull() ?: 7, q["tz"]?.toIntOrNull() ?: 0))
                path == "marketing/inbox" -> {
                    val w = q["q"] ?: ""
                    val list = org.inbox.filter { w.isBlank() || listOf(it.subject, it.from_email, it.from_name, it.body_text).any { s -> s.contains(w, true) } }
                    return buildJsonObject {
                        put("unread", buildJsonObject { put("inbox", org.inbox.count { !it.is_read }) })
                        put("emails", json.encodeToJsonElement(list.sortedByDescending { it.received_at }.map { it.copy(body_text = "") }))
                    }
                }
                p.size == 3 && p[0] == "marketing" && p[1] == "inbox" -> {
                    val i = org.inbox.indexOfFirst { it.id == p[2] }.takeIf { it >= 0 } ?: throw Http(404, "没有这封邮件")
                    if (m == "PATCH") org.inbox[i] = org.inbox[i].copy(is_read = b.str("is_read") == "true")
                    return json.encodeToJsonElement(org.inbox[i])
                }
                p.size == 3 && p[0] == "marketing" && p[1] == "tasks" && m == "PATCH" -> {
                    val i = org.marketing.indexOfFirst { it.second.id == p[2] }.takeIf { it >= 0 } ?: throw Http(404, "没有这个营销任务")
                    val (cid, t) = org.marketing[i]
                    org.marketing[i] = cid to t.copy(enabled = b.str("enabled") == "true")
                    convs.firstOrNull { it.id == cid }?.events?.add(Event("marketing",
                        "「${t.name}」自动发送" + if (b.str("enabled") == "true") "已开启" else "已关闭", iso(System.currentTimeMillis())))
                    return ok
                }
                p.size == 3 && p[0] == "voice" && p[1] == "calls" && m == "POST" -> {
                    val call = callOf(me, p[2])
                    val status = b.str("status")
                    if (status == "answered" && org.credits <= 0)
                        return json.encodeToJsonElement(CallMoved("done", true, "这个月的通话额度用完了，要说的我放在对话里了。"))
                    if (status == "answered") org.credits--
                    call.call = call.call.copy(status = status)
                    return json.encodeToJsonElement(CallMoved(status))
                }
            }
        }
        throw Http(404, "没有这个接口：$m /api/$path")
    }

    private fun callOf(a: Account, id: String) = calls.firstOrNull { it.call.id == id && it.owner == a.user.id } ?: throw Http(404, "没有这通电话")

    /** Writes the events that [turn] emits as a server-sent event stream. */
    private fun stream(ex: HttpExchange, turn: ((String, JsonObject) -> Unit) -> Unit) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out: OutputStream = ex.responseBody
        turn { name, data ->
            out.write("event: $name\ndata: $data\n\n".toByteArray()); out.flush()
            Thread.sleep(pace)
        }
        out.close()
    }

    private fun nextCall(a: Account, wait: Int): JsonElement = synchronized(lock) {
        val until = System.currentTimeMillis() + wait * 1000L
        while (true) {
            calls.firstOrNull { it.owner == a.user.id && it.queued }?.let {
                it.queued = false; it.call = it.call.copy(status = "ringing")
                return buildJsonObject { put("call", json.encodeToJsonElement(it.call)) }
            }
            val left = until - System.currentTimeMillis()
            if (left <= 0) return buildJsonObject { }
            lock.wait(left)
        }
        @Suppress("UNREACHABLE_CODE") error("")
    }

    private fun notices(a: Account, after: Int, wait: Int): JsonElement = synchronized(lock) {
        val until = System.currentTimeMillis() + wait * 1000L
        while (true) {
            val all = notices[a.user.id].orEmpty()
            val cursor = all.maxOfOrNull { it.seq } ?: 0
            val fresh = all.filter { it.seq > after }
            // the first poll (after < 0) only learns the cursor
            if (after < 0 || fresh.isNotEmpty() || System.currentTimeMillis() >= until)
                return buildJsonObject {
                    put("cursor", cursor)
                    put("notices", json.encodeToJsonElement(if (after < 0) emptyList() else fresh))
                }
            lock.wait(maxOf(1, until - System.currentTimeMillis()))
        }
        @Suppress("UNREACHABLE_CODE") error("")
    }

    /** The stub's own endpoint: {"email", "call": {title, script, conversation_id}} or {"email", "notice": {title, body}}. */
    private fun queue(b: JsonObject): JsonElement {
        val a = accounts.values.firstOrNull { it.user.email == b.str("email").lowercase() } ?: throw Http(404, "没有这个账号")
        b["call"]?.jsonObject?.let { c ->
            val call = VoiceCall(id("call"), c.str("kind").ifBlank { "report" }, c.str("title"), c.str("script"),
                c.str("conversation_id").ifBlank { reportsConv(a.user.id).id }, "queued")
            calls += Call(call, a.user.id)
            lock.notifyAll()
            return json.encodeToJsonElement(call)
        }
        val n = b["notice"]?.jsonObject ?: throw Http(422, "要 call 或 notice")
        val conv = reportsConv(a.user.id)
        val now = System.currentTimeMillis()
        conv.rows += Row(id("row"), "assistant", "**${n.str("title")}**\n\n${n.str("body")}", at = iso(now))
        conv.unread++; conv.updated = now
        val list = notices.getOrPut(a.user.id) { mutableListOf() }
        val notice = PhoneNotice(id("n"), (list.maxOfOrNull { it.seq } ?: 0) + 1, conv.id, n.str("title"), n.str("body"), listOf("report"))
        list += notice
        lock.notifyAll()
        return json.encodeToJsonElement(notice)
    }

    companion object {
        const val DAY = 86_400_000L
        const val DECK = 5
        internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content ?: ""
    }
}
