/*
 * Downloads programme-guide listings for a list of streams from a player_api.php endpoint and
 * delivers them to JavaScript as events. startSync validates the config, then launches performSync
 * on an IO scope after cancelling and awaiting any earlier job. performSync parses the stream ids
 * and keeps up to `concurrency` fetches in flight in a FIFO window. It consumes results in launch
 * order and groups programs into onEpgBatch events. fetchOutcome turns HTTP, I/O and parse
 * failures into an error class instead of throwing, so one bad stream doesn't end the sync. The
 * isCancelled and rateLimited flags are shared between the module functions and the IO worker
 * threads.
 */
package expo.modules.epgsync

import android.util.Base64
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class EpgSyncModule : Module() {
    companion object {
        private const val TAG = "EpgSyncModule"
    }

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later startSync calls can
     * still launch; the IO dispatcher suits the blocking OkHttp execute calls in fetchOutcome.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds only the most recently launched sync; cancelSync and isSyncing act on this one.
     */
    private var syncJob: Job? = null

    /**
     * Volatile because cancelSync writes it on the module's thread while the sync loop reads it on
     * an IO thread before each new fetch.
     */
    @Volatile private var isCancelled = false

    /** Set when any EPG fetch observes HTTP 429; surfaced on completion. */
    @Volatile private var rateLimited = false

    /**
     * One client is shared by every concurrent fetch; a read past 60 s surfaces as
     * SocketTimeoutException and is tallied as "timeout".
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Result of one stream's fetch: programs is empty on failure, errorClass is null only on
     * success, and on success httpMs also covers parsing.
     */
    private data class FetchOutcome(
        val streamId: Int,
        val programs: List<Map<String, Any>>,
        val httpMs: Long,
        val errorClass: String?,
    )

    // Map an HTTP status code to an error class for per-class failure tallies.
    private fun classifyHttpFailure(code: Int): String = when (code) {
        // The 429 branch must precede 400..499 because `when` takes the first match; e.g. 404
        // gives "http_4xx", while a 3xx or other non-success code falls to "network".
        429 -> "http_429"
        in 400..499 -> "http_4xx"
        in 500..599 -> "http_5xx"
        else -> "network"
    }

    override fun definition() = ModuleDefinition {
        Name("EpgSyncModule")

        Events("onEpgSyncProgress", "onEpgSyncComplete", "onEpgSyncError", "onEpgBatch")

        // The promise resolves as soon as the job is launched; progress, results and errors reach
        // JS only through the events.
        AsyncFunction("startSync") { config: Map<String, Any?>, promise: Promise ->
            Log.d(TAG, "startSync called")
            val baseUrl = config["baseUrl"] as? String
            val username = config["username"] as? String
            val password = config["password"] as? String
            val profileId = config["profileId"] as? String
            val streamsJson = config["streamsJson"] as? String

            // A value of the wrong type also counts as missing, since `as?` yields null.
            if (baseUrl == null || username == null || password == null || profileId == null || streamsJson == null) {
                Log.e(TAG, "Missing required config parameters")
                promise.reject("INVALID_CONFIG", "Missing required config parameters", null)
                return@AsyncFunction
            }

            // Out-of-range values are clamped, not rejected: concurrency 32 becomes 16, 0 becomes
            // 1, and a missing or non-numeric value gives 1; eventBatchSize 100 becomes 50.
            val concurrency = (config["concurrency"] as? Number)?.toInt()?.coerceIn(1, 16) ?: 1
            val eventBatchSize = (config["eventBatchSize"] as? Number)?.toInt()?.coerceIn(1, 50) ?: 1
            Log.d(TAG, "Starting sync for profile $profileId (concurrency=$concurrency, eventBatchSize=$eventBatchSize)")
            // Captured before syncJob is overwritten so the new coroutine can still reach and
            // await the old job.
            val previousJob = syncJob
            syncJob = scope.launch {
                // A sync still running is cancelled and awaited first, so its events and flags
                // don't mix with this one's.
                previousJob?.cancelAndJoin()
                // Reset only after the old job has finished, so a cancel aimed at the old sync
                // doesn't stop this one.
                isCancelled = false
                // Reset per-session flags before the sync; performSync reads rateLimited from the field.
                rateLimited = false
                performSync(baseUrl, username, password, profileId, streamsJson, concurrency, eventBatchSize)
            }

            promise.resolve(null)
        }

        // The flag stops new fetches from launching, and cancelling the job makes a pending await
        // throw CancellationException, which performSync reports as a cancelled completion.
        AsyncFunction("cancelSync") { promise: Promise ->
            isCancelled = true
            syncJob?.cancel()
            promise.resolve(null)
        }

        // False when no sync was ever started or the latest one has finished.
        AsyncFunction("isSyncing") { promise: Promise ->
            promise.resolve(syncJob?.isActive == true)
        }

        // Cancelling the scope stops any running sync when the module is torn down.
        OnDestroy {
            scope.cancel()
        }
    }

    private suspend fun performSync(
        baseUrl: String,
        username: String,
        password: String,
        profileId: String,
        streamsJson: String,
        concurrency: Int,
        eventBatchSize: Int
    ) {
        val startTime = System.currentTimeMillis()
        var wasCancelled = false
        var streamsCount = 0
        var totalPrograms = 0
        // Aggregated transport telemetry emitted once on complete/cancel.
        var httpTotalMs = 0L
        // These counters are changed only inside consume, on the sync coroutine; the async fetches
        // return values instead of touching them.
        var httpRequestCount = 0
        val httpErrorsByClass = mutableMapOf<String, Int>()

        // URL-encode credentials ONCE — reused across all stream requests
        val encodedUsername = URLEncoder.encode(username, "UTF-8")
        // Form-style encoding, so a space becomes '+'; done once because every request repeats the
        // same credentials.
        val encodedPassword = URLEncoder.encode(password, "UTF-8")

        try {
            // Parse streams from JSON
            val streamIds = mutableListOf<Int>()
            val jsonArray = JSONArray(streamsJson)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Entries without a stream_id, or with -1, are skipped; a malformed array or a
                // non-object entry throws and ends in onEpgSyncError.
                val streamId = obj.optInt("stream_id", -1)
                if (streamId != -1) {
                    streamIds.add(streamId)
                }
            }

            val totalStreams = streamIds.size
            var processedStreams = 0

            Log.d(TAG, "Will process $totalStreams streams")

            // coroutineScope returns only once every async fetch has completed, and an exception
            // thrown in a child cancels its siblings and is rethrown here.
            coroutineScope {
                val pendingBatch = mutableListOf<Map<String, Any>>()
                var batchStartTime = System.currentTimeMillis()

                // Helper: emit the accumulated batch and reset state. Includes the
                // elapsed-ms time since the previous flush.
                suspend fun flushBatch() {
                    // Streams that return no programs therefore never produce an empty onEpgBatch.
                    if (pendingBatch.isEmpty()) return
                    val elapsed = System.currentTimeMillis() - batchStartTime
                    // toList copies the batch before clear() empties it for reuse.
                    sendEvent("onEpgBatch", mapOf(
                        "programs" to pendingBatch.toList(),
                        "elapsedMs" to elapsed
                    ))
                    pendingBatch.clear()
                    batchStartTime = System.currentTimeMillis()
                }

                // Drain a completed Deferred: merge its programs into the pending
                // batch, update counters, emit progress, and flush by threshold.
                suspend fun consume(deferred: Deferred<FetchOutcome>) {
                    // Awaiting in launch order means a slow early fetch holds back consumption of
                    // later ones, though they keep running.
                    val res = deferred.await()
                    httpRequestCount++
                    httpTotalMs += res.httpMs
                    res.errorClass?.let {
                        httpErrorsByClass[it] = (httpErrorsByClass[it] ?: 0) + 1
                    }
                    if (res.programs.isNotEmpty()) {
                        // streamsCount counts only streams that returned programs, whereas
                        // processedStreams counts every consumed fetch.
                        streamsCount++
                        totalPrograms += res.programs.size
                        pendingBatch.addAll(res.programs)
                    }
                    processedStreams++
                    sendEvent("onEpgSyncProgress", mapOf(
                        "current" to processedStreams,
                        "total" to totalStreams,
                        "currentStream" to "Stream ${processedStreams}/${totalStreams}"
                    ))
                    // A whole stream's programs are added at once, so a batch can exceed the
                    // threshold: eventBatchSize 10 and a stream with 25 programs give one event of
                    // 25.
                    if (pendingBatch.size >= eventBatchSize) flushBatch()
                }

                // Sliding window, e.g. concurrency 3 with 5 ids: launch 1, 2, 3; at id 4 consume 1
                // and launch 4; at id 5 consume 2 and launch 5; then drain 3, 4 and 5.
                val window = ArrayDeque<Deferred<FetchOutcome>>()
                for (streamId in streamIds) {
                    // Checked only before each launch; fetches already in flight are still drained
                    // below, and wasCancelled marks the completion as cancelled.
                    if (isCancelled) {
                        wasCancelled = true
                        break
                    }
                    if (window.size >= concurrency) consume(window.removeFirst())
                    window.addLast(async { fetchOutcome(baseUrl, encodedUsername, encodedPassword, streamId) })
                }
                while (window.isNotEmpty()) consume(window.removeFirst())
                // Sends the remainder left below the threshold.
                flushBatch()
            }

            // Emit session-level transport telemetry before completing.
            sendEvent("onEpgSyncComplete", mapOf(
                "success" to !wasCancelled,
                "cancelled" to wasCancelled,
                "streamsCount" to streamsCount,
                "programsCount" to totalPrograms,
                "durationMs" to (System.currentTimeMillis() - startTime),
                "httpTotalMs" to httpTotalMs,
                "httpRequestCount" to httpRequestCount,
                "httpErrorsByClass" to httpErrorsByClass.toMap(),
                "rateLimited" to rateLimited
            ))

        } catch (e: CancellationException) {
            // Reached when the job is cancelled while awaiting; the counters hold only the streams
            // consumed up to that point.
            wasCancelled = true
            // Emit the same full payload so JS can still record duration and actual streamsCount.
            sendEvent("onEpgSyncComplete", mapOf(
                "success" to false,
                "cancelled" to true,
                "streamsCount" to streamsCount,
                "programsCount" to totalPrograms,
                "durationMs" to (System.currentTimeMillis() - startTime),
                "httpTotalMs" to httpTotalMs,
                "httpRequestCount" to httpRequestCount,
                "httpErrorsByClass" to httpErrorsByClass.toMap(),
                "rateLimited" to rateLimited
            ))
        } catch (e: Exception) {
            // Any other failure ends the session with onEpgSyncError and no onEpgSyncComplete.
            sendEvent("onEpgSyncError", mapOf(
                "message" to (e.message ?: "Unknown error"),
                "code" to "SYNC_FAILED"
            ))
        }
    }

    /**
     * Runs inside async on an IO thread and blocks there for the whole request.
     */
    private fun fetchOutcome(baseUrl: String, encodedUsername: String, encodedPassword: String, streamId: Int): FetchOutcome {
        val httpStart = System.currentTimeMillis()
        return try {
            val url = "$baseUrl/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_simple_data_table&stream_id=$streamId"
            val request = Request.Builder().url(url).build()

            // use closes the response on every path, including the early return below.
            client.newCall(request).execute().use { response ->
                val httpMs = System.currentTimeMillis() - httpStart
                if (!response.isSuccessful) {
                    // 429 = rate-limited: flag the session and return zero programs.
                    if (response.code == 429) rateLimited = true
                    // Because use is inline, this return exits fetchOutcome directly.
                    return FetchOutcome(streamId, emptyList(), httpMs, classifyHttpFailure(response.code))
                }
                // A missing body counts as a network failure with zero programs.
                val body = response.body?.string()
                if (body != null) {
                    val programs = parseEpgResponse(body)
                    val parseMs = System.currentTimeMillis() - httpStart
                    FetchOutcome(streamId, programs, parseMs, null)
                } else {
                    FetchOutcome(streamId, emptyList(), httpMs, "network")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so it propagates instead of being caught by the generic branch below as
            // "parse_error".
            throw e
        } catch (e: SocketTimeoutException) {
            FetchOutcome(streamId, emptyList(), System.currentTimeMillis() - httpStart, "timeout")
        } catch (e: IOException) {
            FetchOutcome(streamId, emptyList(), System.currentTimeMillis() - httpStart, "network")
        } catch (e: Exception) {
            // Anything else, such as a JSONException from parseEpgResponse, is tallied as
            // "parse_error".
            FetchOutcome(streamId, emptyList(), System.currentTimeMillis() - httpStart, "parse_error")
        }
    }

    private fun parseEpgResponse(jsonString: String): List<Map<String, Any>> {
        val programs = mutableListOf<Map<String, Any>>()
        val json = JSONObject(jsonString)
        // A response without an epg_listings array yields no programs rather than an error.
        val epgArray = json.optJSONArray("epg_listings") ?: return emptyList()

        for (i in 0 until epgArray.length()) {
            val obj = epgArray.getJSONObject(i)
            val startTimestamp = obj.optString("start_timestamp", "")
            val stopTimestamp = obj.optString("stop_timestamp", "")

            // Listings missing either timestamp are dropped.
            if (startTimestamp.isEmpty() || stopTimestamp.isEmpty()) continue

            // Use epg_id as primary key, fall back to channel_id if not available
            val epgId = obj.optString("epg_id", "")
            val channelId = obj.optString("channel_id", "")
            // E.g. empty epg_id with channel_id "abc" gives "abc"; if both are empty the key is
            // "".
            val finalEpgId = if (epgId.isNotEmpty()) epgId else channelId

            // Decode Base64-encoded title and description
            val rawTitle = obj.optString("title", "")
            val rawDescription = obj.optString("description", "")

            programs.add(mapOf(
                "epg_id" to finalEpgId,
                "title" to decodeBase64(rawTitle),
                "description" to decodeBase64(rawDescription),
                "start_timestamp" to startTimestamp,
                "stop_timestamp" to stopTimestamp
            ))
        }

        return programs
    }

    /**
     * Decodes a Base64 field as UTF-8 text. Empty input short-circuits, and input that
     * Base64.decode rejects with an exception is returned unchanged.
     */
    private fun decodeBase64(encoded: String): String {
        if (encoded.isEmpty()) return ""
        return try {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // If decoding fails, return the original string
            encoded
        }
    }
}
