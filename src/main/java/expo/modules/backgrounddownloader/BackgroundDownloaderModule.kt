package expo.modules.backgrounddownloader

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks downloads in the system DownloadManager, starts them directly or through a per-profile
 * queue, and reports progress and results to JS as events.
 */
class BackgroundDownloaderModule : Module() {
  private var downloadManager: DownloadManager? = null
  /**
   * Progress polling runs on the main looper, so every tick of updateProgress runs on the main
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Guards against posting the runnable twice; two loops would send every progress event twice per
   * interval.
   */
  @Volatile private var isPollingActive = false

  // Polls progress every 500ms while there are active downloads
  private val progressUpdateRunnable = object : Runnable {
    override fun run() {
      // The loop ends itself once nothing is tracked and clears the flag so that
      // startProgressPolling can post it again later.
      if (activeDownloads.isNotEmpty()) {
        updateProgress()
        // Schedule next update only if there are active downloads
        handler.postDelayed(this, 500)
      } else {
        isPollingActive = false
        Log.d(TAG, "No active downloads, stopping progress polling")
        // A download started on another thread while this tick found none is polled after all.
        if (activeDownloads.isNotEmpty()) startProgressPolling()
      }
    }
  }

  companion object {
    private const val TAG = "BackgroundDownloader"
    /**
     * The same subfolder name is used to build the destination, to rebuild the path when the local
     * URI is missing, and to recognise this app's rows in querySystemDownloads.
     */
    const val PUBLIC_DOWNLOAD_SUBDIR = "MiluTV"

    // Global instance reference
    var moduleInstance: BackgroundDownloaderModule? = null

    // Queue management
    val activeDownloads = ConcurrentHashMap<String, DownloadInfo>()

    // Per-profile download queues and limits
    val downloadQueue = CopyOnWriteArrayList<QueuedDownload>()
    /**
     * Profiles with no entry here use DEFAULT_MAX_CONCURRENT.
     */
    val maxConcurrentDownloadsPerProfile = ConcurrentHashMap<String, Int>()
    const val DEFAULT_MAX_CONCURRENT = 1

    /**
     * From Q upwards files go to public Downloads/MiluTV/<fileName>; below Q they go to the app's
     * external files Downloads folder. handleDownloadComplete rebuilds the same layout, so change
     * both together.
     */
    fun applyDownloadDestination(
      request: DownloadManager.Request,
      context: Context,
      fileName: String
    ) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        request.setDestinationInExternalPublicDir(
          Environment.DIRECTORY_DOWNLOADS,
          "$PUBLIC_DOWNLOAD_SUBDIR/$fileName"
        )
      } else {
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
      }
    }
  }

  /**
   * Entries are keyed by downloadId in activeDownloads. Headers, title and description are not
   * kept here.
   */
  data class DownloadInfo(
    val downloadId: String,
    val profileId: String,
    val url: String,
    val destinationPath: String,
    var systemDownloadId: Long? = null,
    var bytesWritten: Long = 0,
    var totalBytes: Long = 0,
    var status: String = "pending", // pending, downloading, paused, unknown
    var lastPauseReason: String? = null // Track last pause reason to detect changes
  )

  /**
   * Holds everything startDownload needs, so a queued item can start later without the caller.
   */
  data class QueuedDownload(
    val downloadId: String,
    val profileId: String,
    val url: String,
    val destinationPath: String,
    val headers: Map<String, String>,
    val title: String,
    val description: String
  )

  private val downloadCompleteReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      Log.d(TAG, "BroadcastReceiver triggered")
      if (intent != null) {
        // A missing extra gives -1. No tracked entry has that id, so handleDownloadComplete
        // ignores it.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        Log.d(TAG, "Download complete ID: $id")
        handleDownloadComplete(id)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("BackgroundDownloaderModule")

    // Events to JS
    Events(
      "onDownloadProgress",
      "onDownloadComplete",
      "onDownloadError",
      "onDownloadStarted"
    )

    OnCreate {
      moduleInstance = this@BackgroundDownloaderModule
      // Without a React context, downloadManager stays null and no receiver is registered. Later
      // calls then return false or empty, or throw.
      val context = appContext.reactContext ?: return@OnCreate
      downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

      // Register broadcast receiver
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The exported-flag overload exists only from API 33, hence the version split.
        context.registerReceiver(
          downloadCompleteReceiver,
          IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
          Context.RECEIVER_NOT_EXPORTED
        )
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(
          downloadCompleteReceiver,
          IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
      }
    }

    OnDestroy {
      appContext.reactContext?.unregisterReceiver(downloadCompleteReceiver)
      handler.removeCallbacks(progressUpdateRunnable)
    }

    AsyncFunction("startDownload") {
      params: Map<String, Any?> ->

      val url = params["url"] as? String
        ?: throw Exception("Missing url")
      val destinationPath = params["destinationPath"] as? String
        ?: throw Exception("Missing destinationPath")
      val downloadId = params["downloadId"] as? String
        ?: throw Exception("Missing downloadId")
      // Calls without a profileId all share the "default" profile and its limit.
      val profileId = params["profileId"] as? String ?: "default"
      @Suppress("UNCHECKED_CAST")
      val headers = params["headers"] as? Map<String, String> ?: emptyMap()
      val title = params["title"] as? String ?: "Downloading"
      val description = params["description"] as? String ?: ""

      startDownload(downloadId, profileId, url, destinationPath, headers, title, description)
    }

    AsyncFunction("pauseDownload") { downloadId: String ->
      pauseDownload(downloadId)
    }

    AsyncFunction("resumeDownload") { downloadId: String ->
      resumeDownload(downloadId)
    }

    AsyncFunction("cancelDownload") { downloadId: String ->
      cancelDownload(downloadId)
    }

    AsyncFunction("getActiveDownloads") {
      getActiveDownloads()
    }

    // Query system DownloadManager for all Milu TV downloads
    AsyncFunction("querySystemDownloads") {
      querySystemDownloads()
    }

    // Attach to a download that exists in DownloadManager but our module doesn't track
    AsyncFunction("attachToDownload") { params: Map<String, Any?> ->
      val systemDownloadId = (params["systemDownloadId"] as? Number)?.toLong()
        ?: throw Exception("Missing systemDownloadId")
      val downloadId = params["downloadId"] as? String
        ?: throw Exception("Missing downloadId")
      val profileId = params["profileId"] as? String ?: "default"

      attachToExistingDownload(systemDownloadId, downloadId, profileId)
    }

    // Queue-based download (respects per-profile concurrent download limits)
    AsyncFunction("enqueueDownload") { params: Map<String, Any?> ->
      val url = params["url"] as? String
        ?: throw Exception("Missing url")
      val destinationPath = params["destinationPath"] as? String
        ?: throw Exception("Missing destinationPath")
      val downloadId = params["downloadId"] as? String
        ?: throw Exception("Missing downloadId")
      val profileId = params["profileId"] as? String ?: "default"
      @Suppress("UNCHECKED_CAST")
      val headers = (params["headers"] as? Map<String, Any?>)
        ?.mapValues { it.value as? String ?: "" } ?: emptyMap<String, String>()
      val title = params["title"] as? String ?: "Downloading"
      val description = params["description"] as? String ?: ""

      enqueueDownload(downloadId, profileId, url, destinationPath, headers, title, description)
    }

    // Set max concurrent downloads per profile
    AsyncFunction("setMaxConcurrentDownloads") { params: Map<String, Any?> ->
      val profileId = params["profileId"] as? String ?: "default"
      val limit = (params["limit"] as? Number)?.toInt() ?: DEFAULT_MAX_CONCURRENT
      // A limit below 1 is raised to 1, so 0 or -3 both become 1. A missing limit gives 1.
      val normalizedLimit = maxOf(1, limit) // At least 1
      maxConcurrentDownloadsPerProfile[profileId] = normalizedLimit
      Log.d(TAG, "Max concurrent downloads for profile $profileId set to: $normalizedLimit")
      // Runs the queue now so that a raised limit starts waiting downloads at once.
      processQueue()
      true
    }

    // Remove from queue (before it starts downloading)
    AsyncFunction("removeFromQueue") { downloadId: String ->
      removeFromQueue(downloadId)
    }

    // Get queue state
    AsyncFunction("getQueueState") {
      getQueueState()
    }

    // Remove system download by ID (for cleanup of stale downloads)
    AsyncFunction("removeSystemDownload") { systemDownloadId: Double ->
      removeSystemDownload(systemDownloadId.toLong())
    }
  }

  @Synchronized
  private fun startProgressPolling() {
    if (!isPollingActive) {
      isPollingActive = true
      handler.post(progressUpdateRunnable)
    }
  }

  private fun startDownload(
    downloadId: String,
    profileId: String,
    url: String,
    destinationPath: String,
    headers: Map<String, String>,
    title: String,
    description: String
  ): Map<String, Any> {
    val manager = downloadManager ?: throw Exception("DownloadManager not available")
    val context = appContext.reactContext ?: throw Exception("React context not available")

    // Parse the destination path
    val path = if (destinationPath.startsWith("file://")) {
      destinationPath.substring(7)
    } else {
      destinationPath
    }
    // Only the file name reaches DownloadManager; applyDownloadDestination chooses the directory.
    val fileName = File(path).name

    val uri = Uri.parse(url)

    Log.d(TAG, "Starting download: fileName=$fileName, url=$url, profileId=$profileId")

    val request = DownloadManager.Request(uri).apply {
      setTitle(title)
      setDescription(description)
      // The system notification is shown while the download runs.
      setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
      applyDownloadDestination(this, context, fileName)

      // Add headers
      headers.forEach { (key, value) ->
        addRequestHeader(key, value)
      }

      // Allow download over any network
      setAllowedOverMetered(true)
      setAllowedOverRoaming(true)
    }

    // The returned system id is how completion broadcasts and polling find this entry again.
    val systemDownloadId = manager.enqueue(request)

    Log.d(TAG, "Enqueued download $downloadId with system ID: $systemDownloadId for profile $profileId")

    // Start foreground service if it isn't running yet
    startForegroundServiceIfNeeded(context, title)

    // Track the download
    val info = DownloadInfo(
      downloadId = downloadId,
      profileId = profileId,
      url = url,
      destinationPath = path,
      systemDownloadId = systemDownloadId,
      status = "downloading"
    )
    // Added only after enqueue succeeded, so a throwing enqueue leaves nothing tracked. An
    // existing entry with the same downloadId is replaced.
    activeDownloads[downloadId] = info

    // Start fast progress polling
    startProgressPolling()

    return mapOf(
      "downloadId" to downloadId,
      "systemDownloadId" to systemDownloadId
    )
  }

  /**
   * This removes the system download and the tracking entry, so no entry remains in the "paused"
   * state. The only "paused" entries resumeDownload accepts come from attachToExistingDownload.
   */
  private fun pauseDownload(downloadId: String): Boolean {
    // Android DownloadManager doesn't directly support pause,
    // so the download is cancelled instead
    return cancelDownload(downloadId)
  }

  private fun resumeDownload(downloadId: String): Boolean {
    // DownloadManager doesn't support resume natively
    val info = activeDownloads[downloadId] ?: return false
    // The restart sends no headers and uses the default title, because DownloadInfo keeps neither.
    if (info.status != "paused") return false

    // Re-start the download (it will start from the beginning unless server supports resume)
    val result = startDownload(
      downloadId = info.downloadId,
      profileId = info.profileId,
      url = info.url,
      destinationPath = info.destinationPath,
      headers = emptyMap(),
      title = "Downloading",
      description = ""
    )
    return result.isNotEmpty()
  }

  private fun cancelDownload(downloadId: String): Boolean {
    val manager = downloadManager ?: return false
    val info = activeDownloads[downloadId] ?: return false

    // An entry without a system id stays tracked and the call returns false.
    info.systemDownloadId?.let { systemId ->
      manager.remove(systemId)
      // The entry is removed before the idle check so the check sees the new count. The queue is
      // not processed here, so waiting items start only on the next completion, enqueue or limit
      // change.
      activeDownloads.remove(downloadId)

      // Stop foreground service if no more downloads
      stopForegroundServiceIfIdle()

      // Note: We don't emit any event - the Promise resolution is sufficient
      return true
    }

    return false
  }

  private fun getActiveDownloads(): List<Map<String, Any?>> {
    return activeDownloads.values.map { info ->
      mapOf(
        "downloadId" to info.downloadId,
        "profileId" to info.profileId,
        "url" to info.url,
        "destinationPath" to info.destinationPath,
        "bytesWritten" to info.bytesWritten,
        "totalBytes" to info.totalBytes,
        "status" to info.status
      )
    }
  }

  /**
   * Completions can remove entries while this forEach runs; ConcurrentHashMap iteration allows
   * that without throwing.
   */
  private fun updateProgress() {
    val manager = downloadManager ?: return

    activeDownloads.forEach { (_, info) ->
      info.systemDownloadId?.let { systemId ->
        val cursor = manager.query(DownloadManager.Query().setFilterById(systemId))
        cursor?.use {
          if (it.moveToFirst()) {
            val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            val currentStatus = it.getInt(statusIndex)

            // Check if download was paused (by system due to network or user via DownloadManager)
            if (currentStatus == DownloadManager.STATUS_PAUSED) {
              val reasonIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
              val reason = it.getInt(reasonIndex)
              val pauseReason = when (reason) {
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "queued_for_wifi"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting_for_network"
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "waiting_to_retry"
                else -> "paused_unknown"
              }

              // Only emit if pause reason changed to avoid spamming
              if (info.lastPauseReason != pauseReason) {
                info.lastPauseReason = pauseReason

                // Calculate progress
                val progress = if (info.totalBytes > 0) {
                  (info.bytesWritten.toDouble() / info.totalBytes) * 100
                } else {
                  0.0
                }

                sendEvent(
                  "onDownloadProgress", mapOf(
                    "downloadId" to info.downloadId,
                    "bytesWritten" to info.bytesWritten,
                    "totalBytes" to info.totalBytes,
                    "progress" to progress,
                    "isPaused" to true,
                    "pauseReason" to pauseReason
                  )
                )
              }
              // Leaves only the let block for this entry; forEach moves on to the next download.
              return@let // Continue to next download
            }

            // Check if download completed/failed via polling (backup for BroadcastReceiver)
            if (currentStatus == DownloadManager.STATUS_SUCCESSFUL ||
              currentStatus == DownloadManager.STATUS_FAILED) {
              Log.d(TAG, "Download status detected in updateProgress: $currentStatus for ID: $systemId")
              // Backup path for a missed broadcast. handleDownloadComplete removes the entry, so a
              // broadcast arriving later for the same id finds nothing and sends no second event.
              handleDownloadComplete(systemId)
              return@let // Continue to next download
            }

            val bytesIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

            val bytesDownloaded = it.getLong(bytesIndex)
            val totalBytes = it.getLong(totalIndex)

            // The total stays non-positive until the size is known, and no event is sent until
            // then. Example: 512 of 2048 bytes gives progress 25.0.
            if (totalBytes > 0) {
              info.bytesWritten = bytesDownloaded
              info.totalBytes = totalBytes
              // Clearing the reason lets a later pause send its event again.
              info.lastPauseReason = null // Clear pause state when download resumes

              sendEvent(
                "onDownloadProgress", mapOf(
                  "downloadId" to info.downloadId,
                  "bytesWritten" to bytesDownloaded,
                  "totalBytes" to totalBytes,
                  "progress" to (bytesDownloaded.toDouble() / totalBytes * 100)
                )
              )
            }
          }
        }
      }
    }
  }

  // Called by BroadcastReceiver when a download completes
  fun handleDownloadCompleteFromReceiver(systemDownloadId: Long) {
    Log.d(TAG, "handleDownloadCompleteFromReceiver called for systemId: $systemDownloadId")
    handleDownloadComplete(systemDownloadId)
  }

  private fun handleDownloadComplete(systemDownloadId: Long) {
    val manager = downloadManager ?: return

    // Ids this module does not track are ignored, including -1 from a broadcast without the extra.
    val info = activeDownloads.values.find { it.systemDownloadId == systemDownloadId }
    if (info == null) return

    val query = DownloadManager.Query().setFilterById(systemDownloadId)
    val cursor = manager.query(query)
    val hasCompleted = cursor?.use {
      // A missing row leaves hasCompleted false, and the entry stays tracked.
      if (!it.moveToFirst()) return@use false

      val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
      val status = it.getInt(statusIndex)

      when (status) {
        DownloadManager.STATUS_SUCCESSFUL -> {
          val uriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
          val localUri = it.getString(uriIndex)

          // When COLUMN_LOCAL_URI is null, the path is rebuilt with the layout from
          // applyDownloadDestination. Below Q with no context, File(null, name) yields just the
          // bare file name.
          val path = localUri ?: run {
            val context = appContext.reactContext
            val fileName = File(info.destinationPath).name
            val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
              File(File(downloads, PUBLIC_DOWNLOAD_SUBDIR), fileName)
            } else {
              val downloadsDir = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
              File(downloadsDir, fileName)
            }
            "file://${file.absolutePath}"
          }

          // The entry is removed before processQueue runs, so the freed slot counts for its
          // profile.
          activeDownloads.remove(info.downloadId)
          Log.d(TAG, "Download ${info.downloadId} completed successfully at $path, will process queue")

          sendEvent(
            "onDownloadComplete", mapOf(
              "downloadId" to info.downloadId,
              "success" to true,
              "filePath" to path
            )
          )
          true
        }
        DownloadManager.STATUS_FAILED -> {
          val reasonIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
          // For failed rows COLUMN_REASON holds a DownloadManager ERROR_* code or an HTTP status.
          // It is passed on as a plain number.
          val reason = it.getInt(reasonIndex)

          activeDownloads.remove(info.downloadId)
          Log.d(TAG, "Download ${info.downloadId} failed, will process queue")

          sendEvent(
            "onDownloadError", mapOf(
              "downloadId" to info.downloadId,
              "success" to false,
              "error" to "Download failed with reason: $reason"
            )
          )
          true
        }
        else -> false
      }
    } ?: false

    // Process queue after download completes (success or failure)
    if (hasCompleted) {
      Log.d(TAG, "Processing queue after download completion")
      // The queue is processed first so the idle check sees any newly started download and does
      // not stop the service those downloads need.
      processQueue()

      // Check if we should stop the foreground service (no more downloads)
      stopForegroundServiceIfIdle()
    }
  }

  /**
   * Query the system DownloadManager for ALL downloads that belong to this app.
   *
   * We identify our downloads by checking if the local URI contains our package name
   * or our public download subdirectory.
   */
  private fun querySystemDownloads(): List<Map<String, Any?>> {
    val manager = downloadManager ?: return emptyList()
    val context = appContext.reactContext ?: return emptyList()

    val downloads = mutableListOf<Map<String, Any?>>()

    // Query ALL downloads from DownloadManager - don't filter by status
    // We need to see completed, failed, and cancelled downloads too (to clean them up)
    val query = DownloadManager.Query()

    // A query with no filter returns every row of every status, including finished and failed rows
    // left to clean up.
    val cursor = manager.query(query)
    cursor?.use {
      while (it.moveToNext()) {
        // Get the local URI to identify our downloads
        val localUriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
        // Rows with no local URI yet are skipped. A match needs the package name, which appears in
        // the app's external files path, or the public MiluTV subfolder.
        val localUri = it.getString(localUriIndex)

        // Check if this is our download by:
        // 1. Local URI contains our current package name, OR
        // 2. Local URI contains our public download subdirectory
        if (localUri != null && (localUri.contains(context.packageName) ||
                                  localUri.contains("/$PUBLIC_DOWNLOAD_SUBDIR/"))) {
          val idIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
          val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
          val reasonIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
          val bytesIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
          val totalIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
          val uriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
          val titleIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)

          // Common download statuses:
          // - PENDING (1): Download hasn't started
          // - RUNNING (2): Download is in progress
          // - PAUSED (4): Download is paused
          // - SUCCESSFUL (8): Download completed successfully
          // - FAILED (16): Download failed permanently
          downloads.add(mapOf(
            "systemDownloadId" to it.getLong(idIndex),
            "status" to it.getInt(statusIndex),
            "reason" to it.getInt(reasonIndex),
            "bytesDownloaded" to it.getLong(bytesIndex),
            "totalBytes" to it.getLong(totalIndex),
            "localUri" to localUri,
            "uri" to it.getString(uriIndex),
            "title" to it.getString(titleIndex)
          ))
        }
      }
    }

    Log.d(TAG, "querySystemDownloads found ${downloads.size} downloads")
    return downloads
  }

  /**
   * Attach to an existing download in DownloadManager.
   * This is called when the module doesn't recognize a download that DownloadManager has tracking for.
   */
  private fun attachToExistingDownload(systemDownloadId: Long, downloadId: String, profileId: String): Boolean {
    val manager = downloadManager ?: return false

    val query = DownloadManager.Query().setFilterById(systemDownloadId)
    val cursor = manager.query(query)
    // Finished or failed rows are tracked as "unknown". The next polling tick then sends them
    // through handleDownloadComplete, which emits the complete or error event.
    cursor?.use {
      if (it.moveToFirst()) {
        val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
        val status = it.getInt(statusIndex)

        val uriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
        val localUri = it.getString(uriIndex)

        val sourceUriIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
        // A null source URI is stored as "".
        val sourceUri = it.getString(sourceUriIndex) ?: ""

        val bytesIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val totalIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        val bytesDownloaded = it.getLong(bytesIndex)
        val totalBytes = it.getLong(totalIndex)

        // Parse local URI to get path
        val destinationPath = localUri?.removePrefix("file://") ?: ""

        // Determine our internal status based on DownloadManager status
        val internalStatus = when (status) {
          DownloadManager.STATUS_RUNNING -> "downloading"
          DownloadManager.STATUS_PAUSED -> "paused"
          DownloadManager.STATUS_PENDING -> "pending"
          else -> "unknown"
        }

        // Add to our tracking
        val info = DownloadInfo(
          downloadId = downloadId,
          profileId = profileId,
          url = sourceUri,
          destinationPath = destinationPath,
          systemDownloadId = systemDownloadId,
          bytesWritten = bytesDownloaded,
          totalBytes = totalBytes,
          status = internalStatus
        )
        // An entry with the same downloadId is replaced. Unlike startDownload, no foreground
        // service is started here.
        activeDownloads[downloadId] = info

        // Start progress polling if needed
        startProgressPolling()

        Log.d(TAG, "Attached to existing download: $downloadId (systemId: $systemDownloadId, profileId: $profileId, status: $internalStatus)")
        return true
      }
    }

    Log.w(TAG, "Failed to attach to download $downloadId: systemId $systemDownloadId not found")
    return false
  }

  /**
   * Enqueue a download - respects per-profile concurrent download limits
   */
  private fun enqueueDownload(
    downloadId: String,
    profileId: String,
    url: String,
    destinationPath: String,
    headers: Map<String, String>,
    title: String,
    description: String
  ): Map<String, Any> {
    // Check if already active
    if (activeDownloads.containsKey(downloadId)) {
      // A downloadId is accepted only once, whether it is active or queued.
      Log.d(TAG, "Download $downloadId already active, skipping enqueue")
      return mapOf("status" to "already_active", "downloadId" to downloadId)
    }

    // Check if already in queue
    if (downloadQueue.any { it.downloadId == downloadId }) {
      Log.d(TAG, "Download $downloadId already in queue, skipping")
      return mapOf("status" to "already_queued", "downloadId" to downloadId)
    }

    // Add to queue
    val queuedDownload = QueuedDownload(
      downloadId = downloadId,
      profileId = profileId,
      url = url,
      destinationPath = destinationPath,
      headers = headers,
      title = title,
      description = description
    )
    // The item joins the end of the queue, so earlier items of the same profile get free slots
    // first.
    downloadQueue.add(queuedDownload)
    Log.d(TAG, "Enqueued download $downloadId for profile $profileId, queue size: ${downloadQueue.size}")

    // Try to process queue immediately
    processQueue()

    return mapOf(
      "status" to "queued",
      "downloadId" to downloadId,
      "queuePosition" to downloadQueue.size
    )
  }

  /**
   * Get count of active downloads for a specific profile
   */
  private fun getActiveCountForProfile(profileId: String): Int {
    return activeDownloads.values.count { it.profileId == profileId }
  }

  /**
   * Get max concurrent downloads for a profile (default 1)
   */
  private fun getMaxConcurrentForProfile(profileId: String): Int {
    return maxConcurrentDownloadsPerProfile[profileId] ?: DEFAULT_MAX_CONCURRENT
  }

  /**
   * Check if there are available slots for a profile
   */
  private fun hasAvailableSlotsForProfile(profileId: String): Boolean {
    // Example: with limit 2 and 2 active downloads for the profile, this returns false.
    return getActiveCountForProfile(profileId) < getMaxConcurrentForProfile(profileId)
  }

  /**
   * Process the download queue (respecting per-profile limits)
   */
  @Synchronized
  private fun processQueue() {
    Log.d(TAG, "Processing queue - Active: ${activeDownloads.size}, Queue: ${downloadQueue.size}")

    if (downloadQueue.isEmpty()) {
      Log.d(TAG, "Queue is empty, nothing to process")
      return
    }

    val downloadsToStart = mutableListOf<QueuedDownload>()

    // Iterate through queue and start downloads that have available slots
    for (queued in ArrayList(downloadQueue)) {
      // startDownload adds to activeDownloads right away, so the count rises inside this loop.
      // With limit 1 and three queued items for one profile, only the first starts.
      if (hasAvailableSlotsForProfile(queued.profileId)) {
        Log.d(TAG, "Starting queued download: ${queued.downloadId} for profile ${queued.profileId}")
        // The item is added before the try, so a download whose start throws is also taken off the
        // queue. It is reported through onDownloadError and not retried.
        downloadsToStart.add(queued)

        try {
          val result = startDownload(
            queued.downloadId,
            queued.profileId,
            queued.url,
            queued.destinationPath,
            queued.headers,
            queued.title,
            queued.description
          )
          val systemDownloadId = result["systemDownloadId"]
          Log.d(TAG, "Download ${queued.downloadId} started with systemId: $systemDownloadId for profile ${queued.profileId}")

          sendEvent(
            "onDownloadStarted", mapOf(
              "downloadId" to queued.downloadId,
              "systemDownloadId" to systemDownloadId
            )
          )
        } catch (e: Exception) {
          Log.e(TAG, "Failed to start queued download ${queued.downloadId}: ${e.message}")
          sendEvent(
            "onDownloadError", mapOf(
              "downloadId" to queued.downloadId,
              "success" to false,
              "error" to "Failed to start download: ${e.message}"
            )
          )
        }
      } else {
        Log.d(TAG, "Profile ${queued.profileId} has no slots available (active: ${getActiveCountForProfile(queued.profileId)}, max: ${getMaxConcurrentForProfile(queued.profileId)}), skipping ${queued.downloadId}")
      }
    }

    // Remove started downloads from queue
    downloadQueue.removeAll(downloadsToStart)
    Log.d(TAG, "Removed ${downloadsToStart.size} downloads from queue, remaining: ${downloadQueue.size}")
  }

  /**
   * Remove a download from the queue (before it starts downloading)
   */
  private fun removeFromQueue(downloadId: String): Boolean {
    // Touches only the queue; an active download with this id keeps running.
    val removed = downloadQueue.removeAll { it.downloadId == downloadId }
    Log.d(TAG, "Remove from queue $downloadId: $removed")

    // Stop foreground service if queue is now empty
    if (removed) {
      stopForegroundServiceIfIdle()
    }

    return removed
  }

  /**
   * Get the current state of the download queue (per-profile breakdown)
   */
  private fun getQueueState(): Map<String, Any> {
    // A profile with no entries is absent from the per-profile maps instead of showing 0.
    val activeByProfile = activeDownloads.values.groupBy { it.profileId }
    val queuedByProfile = downloadQueue.groupBy { it.profileId }

    return mapOf(
      "activeCount" to activeDownloads.size,
      "queueCount" to downloadQueue.size,
      "maxConcurrentPerProfile" to maxConcurrentDownloadsPerProfile.toMap(),
      "activeByProfile" to activeByProfile.mapValues { it.value.size },
      "queuedByProfile" to queuedByProfile.mapValues { it.value.size },
      "queuedIds" to downloadQueue.map { it.downloadId },
      "activeIds" to activeDownloads.keys.toList()
    )
  }

  /**
   * Remove a system download by ID (for cleanup)
   */
  private fun removeSystemDownload(systemDownloadId: Long): Boolean {
    val manager = downloadManager ?: return false

    // Returns how many rows were removed. Removal also deletes any partial or finished file.
    // activeDownloads is left unchanged.
    val removed = manager.remove(systemDownloadId)
    Log.d(TAG, "removeSystemDownload($systemDownloadId): removed $removed entries")
    return removed > 0
  }

  /**
   * Start the foreground service if it's not already running
   */
  private fun startForegroundServiceIfNeeded(context: Context, title: String) {
    // The service is started only once. Its title comes from the download that started it.
    if (!DownloadForegroundService.isServiceRunning()) {
      Log.d(TAG, "Starting foreground service")
      val started = DownloadForegroundService.startService(context, title)
      if (!started) {
        // Foreground service failed to start
        // Downloads will still work via DownloadManager, just without foreground service protection
        Log.w(TAG, "Foreground service unavailable, download continues via DownloadManager")
      }
    }
  }

  /**
   * Stop the foreground service if there are no more active or queued downloads
   */
  private fun stopForegroundServiceIfIdle() {
    val context = appContext.reactContext ?: return

    // Queued items that are still waiting keep the service running, as do active downloads.
    if (activeDownloads.isEmpty() && downloadQueue.isEmpty()) {
      Log.d(TAG, "No more downloads, stopping foreground service")
      DownloadForegroundService.stopService(context)
    }
  }
}
