/*
 * Wraps HTTP calls to the server whose base URL is read from TokenStore, decoding JSON replies
 * into model types. The access token lives only in memory, and the refresh token lives in the
 * store. Authenticated requests go through send, which refreshes first when no access token is
 * held and refreshes and retries once on a 401. Long polls and event streams repeat that pattern
 * with their own clients. Network failures become ApiError with status 0, and non-2xx replies
 * become ApiError built by error().
 */
package com.veltenex.mira.data

import java.io.IOException
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/** 与服务器的连接中途断开时给用户的提示 */
const val DROPPED = "和服务器的连接断了（网络波动或服务器在更新）。已经说到的内容已保存，发一句「继续」就能接着做"

/**
 * HTTP client for one Mira server.
 *
 * The access token lives in memory only; the refresh token is kept in
 * TokenStore. A 401 triggers one refresh and one retry, and refreshes
 * are serialized by a lock.
 */
class Api(private val store: TokenStore, client: OkHttpClient? = null) {
    /** The server base URL without a trailing slash. */
    val base: String
        get() = store.server.trimEnd('/')

    /**
     * Volatile because it is written by keep and refresh and read by request() on IO threads. Null
     * means the next authenticated call refreshes before sending.
     */
    @Volatile private var access: String? = null

    /**
     * Assigned only by keep from a token response; logout and deleteAccount reset it to null.
     */
    var user: User? = null
        private set

    /**
     * Lenient decoding: extra server fields are ignored, missing nullable fields become null, and
     * null or unknown values fall back to property defaults where those exist.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

    /**
     * A read timeout of 0 disables it, so ordinary calls wait as long as the server takes. An
     * injected client keeps its own timeouts.
     */
    private val http = client ?: OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /** Long-poll client with a 45 s read timeout. */
    internal val waiting: OkHttpClient by lazy {
        // newBuilder shares the connection pool and dispatcher with http. 45 s exceeds the default
        // 25 s server wait, so a held long poll is not cut off locally.
        http.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()
    }

    /** Event-stream client with a 60 s read timeout. */
    private val streaming: OkHttpClient by lazy {
        // The timeout applies per read, so the server must send some bytes at least every 60 s
        // while a turn runs.
        http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Held for the whole refresh, so refresh requests never overlap and each reads and replaces
     * store.refresh without interleaving with another.
     */
    private val refreshLock = Mutex()

    /**
     * Sent with auth=false, so there is no pre-refresh and no retry; a rejected login surfaces
     * directly as an ApiError. The email is trimmed but the password is sent untouched.
     */
    suspend fun login(email: String, password: String): User = keep(
        post("/api/auth/login", buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }, auth = false))

    suspend fun register(email: String, password: String, company: String, name: String = ""): User =
        keep(post("/api/auth/register", buildJsonObject {
            put("email", email.trim())
            put("password", password)
            put("company", company.trim())
            put("name", name.trim())
            put("agree", true)
        }, auth = false))

    /**
     * Authenticated, and the server's reply carries new tokens, which keep stores in place of the
     * old ones.
     */
    suspend fun firstLogin(password: String): User =
        keep(post("/api/auth/first-login", buildJsonObject {
            put("new", password)
            put("agree", true)
        }))

    /** Auto-login from the stored refresh token; null when there is none or it fails. */
    suspend fun resume(): User? {
        // A null or empty stored token returns null without touching the network. runCatching
        // turns every failure, including network errors, into null.
        if (store.refresh.isNullOrEmpty()) return null
        return runCatching { refresh(); user }.getOrNull()
    }

    /** Forget the session here immediately; revoke it server-side best-effort. */
    suspend fun logout() {
        // Read before clear() wipes it. Local state is dropped before the request, so the user is
        // logged out even offline, and any revoke failure is ignored.
        val token = store.refresh
        store.clear(); access = null; user = null
        if (token != null) {
            runCatching {
                post("/api/auth/logout", buildJsonObject { put("refresh", token) }, auth = false)
            }
        }
    }

    /** Stores the fresh tokens the server returns. */
    suspend fun changePassword(old: String, new: String): User =
        keep(post("/api/auth/password", buildJsonObject {
            put("old", old)
            put("new", new)
        }))

    /** Clears the local session once the server has accepted the deletion. */
    suspend fun deleteAccount(password: String) {
        // post throws on rejection before the clearing lines run, so a wrong password leaves the
        // session intact.
        post("/api/auth/delete", buildJsonObject { put("password", password) })
        store.clear()
        access = null
        user = null
    }

    private fun keep(body: String): User {
        // Decoding happens before any assignment, so a malformed body throws and leaves all three
        // values unchanged.
        val t = json.decodeFromString<Tokens>(body)
        access = t.access; user = t.user; store.refresh = t.refresh
        return t.user
    }

    private suspend fun refresh(): User = refreshLock.withLock {
        // With no stored token this throws a 401 ApiError without any request. Only a 401 from the
        // server wipes the stored and in-memory tokens. Other failures keep them so a later call
        // can retry.
        val token = store.refresh ?: throw ApiError(401, "请重新登录")
        try { keep(post("/api/auth/refresh", buildJsonObject { put("refresh", token) }, auth = false)) }
        catch (e: ApiError) { if (e.status == 401) { store.clear(); access = null }; throw e }
    }

    /** `setup.ready` from /api/auth/me; anything but an explicit "false" counts as ready. */
    suspend fun setupReady(): Boolean {
        val setup = json.parseToJsonElement(get("/api/auth/me")).jsonObject["setup"]
        // {"setup":{"ready":false}} gives false. A missing setup or ready key, or any other value,
        // gives true.
        return setup?.jsonObject?.get("ready")?.jsonPrimitive?.content != "false"
    }

    // --- conversations -----------------------------------------------

    suspend fun conversations() =
        json.decodeFromString<ConversationList>(get("/api/conversations")).conversations

    /**
     * Posts an empty JSON object.
     */
    suspend fun newConversation() =
        json.decodeFromString<Conversation>(post("/api/conversations", buildJsonObject { }))

    suspend fun messages(cid: String) =
        json.decodeFromString<RowList>(get("/api/conversations/$cid/messages")).messages

    /**
     * The caller's args are nested under "args", and the reply must be a JSON object.
     */
    suspend fun confirm(actionId: String, args: JsonObject = buildJsonObject { }): JsonObject =
        json.parseToJsonElement(post("/api/actions/$actionId/confirm", buildJsonObject { put("args", args) })).jsonObject

    suspend fun cancel(actionId: String) {
        post("/api/actions/$actionId/cancel", buildJsonObject { })
    }

    // --- activity and background tasks --------------------------------

    suspend fun activity(cid: String) =
        json.decodeFromString<Activity>(get("/api/activity?conv_id=$cid"))

    suspend fun controlTask(id: String, action: String) {
        post("/api/tasks/$id/control", buildJsonObject { put("action", action) })
    }

    // --- customers ------------------------------------------------------

    suspend fun customers(q: String) =
        json.decodeFromString<CustomerList>(
            get("/api/customers" + if (q.isBlank()) "" else "?q=" + URLEncoder.encode(q.trim(), "UTF-8")))

    suspend fun customer(id: String) =
        json.decodeFromString<CustomerDetail>(get("/api/customers/$id"))

    // --- marketing cards: a task's deck and the swipes on it ------------

    suspend fun deck(taskId: String) =
        json.decodeFromString<Deck>(get("/api/tasks/$taskId/deck"))

    suspend fun swipe(customerId: String, action: String) {
        post("/api/customers/$customerId/swipe", buildJsonObject { put("action", action) })
    }

    // --- marketing stats ------------------------------------------------

    suspend fun mailStats(days: Int): MailStats {
        // Local UTC offset in minutes.
        val tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        // For UTC+8 the offset is 28,800,000 ms, sent as tz=480; zones west of UTC give negative
        // values. The offset is taken for the current instant, so daylight saving is included.
        return json.decodeFromString(get("/api/marketing/stats?days=$days&tz=$tz"))
    }

    // --- phone mode: long polls -----------------------------------------

    suspend fun nextCall(wait: Int = 25): VoiceCall? {
        // Bypasses send to use the 45 s client, repeating its refresh-then-retry steps. Here an
        // IOException from execute propagates as is rather than as ApiError; CallService's polls
        // wait and retry on either. The result is null when the reply carries no call.
        fun req() = request("/api/voice/calls/next?wait=$wait").get().build()
        if (access == null) refresh()
        var res = withContext(Dispatchers.IO) { waiting.newCall(req()).execute() }
        if (res.code == 401) {
            // Closing releases the connection before the retry.
            res.close()
            refresh()
            res = withContext(Dispatchers.IO) { waiting.newCall(req()).execute() }
        }
        return res.use {
            if (!it.isSuccessful) throw error(it)
            json.decodeFromString<NextCall>(withContext(Dispatchers.IO) { it.body!!.string() }).call
        }
    }

    /**
     * `after` is passed through as the cursor of the last notice already seen.
     */
    suspend fun notices(after: Int, wait: Int = 25): Notices {
        fun req() = request("/api/phone/notices?after=$after&wait=$wait").get().build()
        if (access == null) refresh()
        var res = withContext(Dispatchers.IO) { waiting.newCall(req()).execute() }
        if (res.code == 401) {
            res.close()
            refresh()
            res = withContext(Dispatchers.IO) { waiting.newCall(req()).execute() }
        }
        return res.use {
            if (!it.isSuccessful) throw error(it)
            json.decodeFromString<Notices>(withContext(Dispatchers.IO) { it.body!!.string() })
        }
    }

    // --- mail inbox ------------------------------------------------------

    suspend fun inbox(q: String = ""): Inbox {
        // q is always present, so an empty search sends "q=". URLEncoder uses form encoding, so "a
        // b" becomes "a+b".
        val query = "/api/marketing/inbox?folder=inbox&q=" + URLEncoder.encode(q.trim(), "UTF-8")
        return json.decodeFromString(get(query))
    }

    suspend fun mail(id: String) = json.decodeFromString<Mail>(get("/api/marketing/inbox/$id"))

    /**
     * The response body is read but discarded.
     */
    suspend fun markRead(id: String) {
        call {
            request("/api/marketing/inbox/$id")
                .patch(json.encodeToString(buildJsonObject { put("is_read", true) }).toRequestBody(jsonType))
        }
    }

    // --- phone mode: calls -----------------------------------------------

    suspend fun moveCall(id: String, status: String) =
        json.decodeFromString<CallMoved>(post("/api/voice/calls/$id", buildJsonObject { put("status", status) }))

    /** STT: WAV bytes in, the recognized text out. */
    suspend fun listen(wav: ByteArray, rate: Int = 16000): String {
        // The WAV bytes are posted raw as the body, with the sample rate given in the query.
        val response = call { request("/api/voice/listen?fmt=wav&rate=$rate").post(wav.toRequestBody("audio/wav".toMediaType())) }
        return json.decodeFromString<Heard>(response).text
    }

    /** One turn of an in-call conversation, streamed like send(cid, text). */
    fun callTurn(id: String, text: String): Flow<TurnEvent> =
        stream("/api/voice/calls/$id/turn", json.encodeToString(buildJsonObject { put("text", text) }))

    /** TTS: text in, audio bytes out. */
    suspend fun speak(text: String): ByteArray =
        send(make = {
            request("/api/voice/speak").post(
                json.encodeToString(buildJsonObject { put("text", text) }).toRequestBody(jsonType))
        }, read = { it.bytes() })

    suspend fun toggleMarketing(id: String, enabled: Boolean) {
        call {
            request("/api/marketing/tasks/$id")
                .patch(json.encodeToString(buildJsonObject { put("enabled", enabled) }).toRequestBody(jsonType))
        }
    }

    // --- send a message, stream back ------------------------------------

    /**
     * One user turn → its whole trajectory as events.
     *
     * `afterCard` marks a turn that follows a card action; `device:"phone"`
     * tags the sender.
     */
    fun send(cid: String, text: String, afterCard: Boolean = false): Flow<TurnEvent> = stream("/api/conversations/$cid/messages",
        json.encodeToString(buildJsonObject {
            // after_card is only added when true, so ordinary turns omit the key.
            put("content", text)
            put("device", "phone")
            if (afterCard) put("after_card", true)
        }))

    // --- update check ----------------------------------------------------

    suspend fun appVersion(): AppVersion = json.decodeFromString(
        call(auth = false) { request("/api/app/version?platform=android").get() })

    // --- plumbing --------------------------------------------------------

    /** POSTs [body] and emits the server-sent events until Done or end of stream. */
    private fun stream(path: String, body: String): Flow<TurnEvent> = callbackFlow {
        // Rebuilt on each call because an OkHttp Call runs only once, so the retry needs a new
        // request carrying the refreshed token.
        fun req() = request(path).post(body.toRequestBody(jsonType))
            .header("Accept", "text/event-stream").build()

        suspend fun run(c: Call): Response = withContext(Dispatchers.IO) {
            try { c.execute() }
            catch (e: IOException) { throw ApiError(0, "连不上 Mira 云端，检查一下网络后再试") }
        }

        // A var so the closer cancels whichever call is current, including the retried one.
        var call = streaming.newCall(req())
        // Cancels the in-flight call when the collector goes away.
        val closer = launch {
            // awaitCancellation suspends until the collector cancels the flow. The finally block
            // then aborts the blocking read, which raises an IOException in the loop below.
            try { awaitCancellation() } finally { call.cancel() }
        }
        var response = run(call)
        // Only one retry is made, and a second 401 reaches error().
        if (response.code == 401) {
            response.close()
            refresh()
            call = streaming.newCall(req())
            response = run(call)
        }
        response.use { r ->
            if (!r.isSuccessful) throw error(r)
            val source = r.body!!.source()
            val parser = Sse.Parser()
            try {
                // Lines the parser does not complete into an event, and events toEvent does not
                // map, are skipped.
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    val (name, data) = parser.line(line) ?: continue
                    val event = Sse.toEvent(name, data) ?: continue
                    // This is the producer scope's send, not Api.send; it suspends until the
                    // collector takes the event.
                    send(event)
                    // Done ends reading even if the server keeps the stream open.
                    if (event is TurnEvent.Done) break
                }
            } catch (e: IOException) {
                // When the IOException came from the closer's cancel, the scope is no longer
                // active and the error is dropped. Only an unexpected drop reaches the user.
                if (isActive) {
                    throw ApiError(0, DROPPED)
                }
            }
        }
        // The producer scope waits for its children, so the closer must be cancelled or the flow
        // would never finish.
        closer.cancel()
        // close() completes the flow normally, and awaitClose then returns at once because the
        // channel is already closed.
        close()
        awaitClose { }
    }.flowOn(Dispatchers.IO)

    private fun request(path: String): Request.Builder {
        val builder = Request.Builder().url(base + path)
        // Read once into a local so the header uses a single consistent value. Without a token, no
        // Authorization header is sent.
        val access = this.access
        if (access != null) builder.header("Authorization", "Bearer $access")
        return builder
    }

    /**
     * Uses the base client, not the long-poll or streaming ones.
     */
    private suspend fun execute(b: Request.Builder): Response = withContext(Dispatchers.IO) {
        try { http.newCall(b.build()).execute() }
        catch (e: IOException) { throw ApiError(0, "连不上 Mira 云端，检查一下网络后再试") }
    }

    private suspend fun get(path: String): String = call { request(path).get() }

    private suspend fun post(path: String, body: JsonObject, auth: Boolean = true): String =
        call(auth) { request(path).post(json.encodeToString(body).toRequestBody(jsonType)) }

    /**
     * Reads the whole body as a string.
     */
    private suspend fun call(auth: Boolean = true, make: () -> Request.Builder): String =
        send(auth, make) { it.string() }

    /** Runs the request, refreshing and retrying once on 401 when [auth] is set. */
    private suspend fun <T> send(auth: Boolean = true, make: () -> Request.Builder, read: (ResponseBody) -> T): T {
        // If the stored refresh token is missing, refresh throws here and the request is never
        // sent.
        if (auth && access == null) refresh()
        var response = execute(make())
        // make() is called again so the retry gets a fresh builder with the new access header,
        // instead of resending the stale one.
        if (auth && response.code == 401) {
            response.close()
            refresh()
            response = execute(make())
        }
        return response.use {
            if (!it.isSuccessful) throw error(it)
            // Body reading blocks, so it runs on IO, and use closes the response afterwards.
            withContext(Dispatchers.IO) { read(it.body!!) }
        }
    }

    /** Builds an ApiError from the response's "detail" field, or a generic message. */
    private fun error(r: Response): ApiError {
        // If reading the body fails, the text is empty and the generic message is used.
        val text = runCatching { r.body?.string() ?: "" }.getOrDefault("")
        val detail = runCatching {
            // `detail` must be a primitive; an object, or a non-JSON body such as an HTML 502
            // page, yields null.
            json.parseToJsonElement(text).jsonObject["detail"]?.jsonPrimitive?.content
        }.getOrNull()
        // A 422 with {"detail":"x"} becomes ApiError(422, "x"), while a 502 HTML page gets the
        // generic message containing 502.
        return ApiError(r.code, detail ?: "请求失败（${r.code}）")
    }
}