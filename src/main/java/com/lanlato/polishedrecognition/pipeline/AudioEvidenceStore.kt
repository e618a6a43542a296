package com.lanlato.polishedrecognition.pipeline

import java.io.File
import java.util.Calendar

/**
 * Bounded archive of retained audio-evidence files: `sessionDir(sessionId)` hosts one session's
 * files under caller-held relative paths, `retainFile/retainBytes` copy via tmp + rename (a
 * failure is a returned false, not an exception), and `evict()` removes WHOLE sessions — there
 * is no per-file eviction.
 *
 * Guards: sessions older than the retention are evicted (a retention <= 0 evicts every session),
 * and a free-space floor evicts the oldest sessions first, never the newest one.
 */
class AudioEvidenceStore(
  private val rootDir: File,
  /** Retention in seconds; <= 0 evicts every session. */
  private val retentionSeconds: () -> Long = { Long.MAX_VALUE / 1000 },
  private val minFreeBytes: Long = DEFAULT_MIN_FREE_BYTES,
  private val now: () -> Long = { System.currentTimeMillis() },
) {

  fun sessionDir(sessionId: String): File = File(rootDir, sessionId)

  @Synchronized
  fun retainFile(sessionId: String, source: File, relativePath: String): Boolean {
    // A missing or non-regular source returns false before any session directory is created.
    if (!source.isFile) return false
    return copyInto(sessionId, relativePath) { dest ->
      source.inputStream().use { input -> dest.outputStream().use { input.copyTo(it, COPY_BUFFER_BYTES) } }
    }
  }

  @Synchronized
  fun retainBytes(sessionId: String, relativePath: String, bytes: ByteArray): Boolean {
    return copyInto(sessionId, relativePath) { dest -> dest.writeBytes(bytes) }
  }

  /** Writes to `<dest>.tmp` via [write], then renames over `dest`; if the rename fails,
   *  deletes `dest` and writes it directly. */
  private fun copyInto(sessionId: String, relativePath: String, write: (File) -> Unit): Boolean {
    val sessionDirFile = sessionDir(sessionId)
    val dest = File(sessionDirFile, relativePath)
    return runCatching {
      val parent = dest.parentFile ?: return false
      if (!parent.isDirectory && !parent.mkdirs()) return false
      val tmp = File(parent, dest.name + ".tmp")
      write(tmp)
      // If the rename fails, dest is rewritten directly and the tmp file removed; a throw from
      // either write becomes false via getOrElse.
      if (!tmp.renameTo(dest)) { dest.delete(); write(dest); tmp.delete() }
      if (!dest.isFile) return false
      // Touching the session directory keeps the mtime fallback current for ids without the date
      // prefix.
      sessionDirFile.setLastModified(now())
      // evict() is not synchronized itself; here it runs under the retain call's lock.
      evict()
      true
    }.getOrElse { false }
  }

  /** Runs after every successful retain. */
  fun evict() {
    val retention = retentionSeconds()
    val sessions = runCatching { rootDir.listFiles()?.filter { it.isDirectory } }.getOrNull() ?: return
    if (sessions.isEmpty()) return
    val t = now()
    // Sessions without a usable time count as 0 when picking the newest.
    val newest = sessions.maxByOrNull { sessionTime(it) ?: 0L }
    fun deleteQuietly(dir: File) { runCatching { dir.deleteRecursively() } }

    if (retention <= 0L) {
      sessions.forEach { deleteQuietly(it) }
      return
    }

    sessions.forEach { session ->
      val ts = sessionTime(session) ?: return@forEach
      // The default Long.MAX_VALUE / 1000 keeps this product from overflowing.
      if (t - ts > retention * 1000L) deleteQuietly(session)
    }
    // Free-space floor: evict the oldest remaining sessions (never the newest) until usable
    // space reaches minFreeBytes; a failing space query counts as unlimited space.
    var guard = 0
    // The guard caps the loop at 10,000 passes in case deletions never free enough space.
    while (freeSpace() < minFreeBytes && guard++ < 10_000) {
      // Works on the snapshot from the top; isDirectory skips sessions already deleted, untimed
      // ones go last, and the loop returns once only the newest is left.
      val target = sessions.filter { it != newest && it.isDirectory }.minByOrNull { sessionTime(it) ?: Long.MAX_VALUE } ?: return
      deleteQuietly(target)
    }
  }

  /** Session time from the `yyyyMMdd-HHmm-` id prefix (falls back to mtime). */
  private fun sessionTime(dir: File): Long? {
    val match = Regex("^(\\d{8})-(\\d{4})-").find(dir.name)
    if (match == null) return runCatching { dir.lastModified() }.getOrNull()?.takeIf { it > 0 }
    val date = match.groupValues[1]
    val time = match.groupValues[2]
    return runCatching {
      // Calendar months are 0-based, hence the -1; it is lenient, so out-of-range fields roll over
      // instead of failing.
      Calendar.getInstance().apply {
        set(date.substring(0, 4).toInt(), date.substring(4, 6).toInt() - 1, date.substring(6, 8).toInt(),
          time.substring(0, 2).toInt(), time.substring(2, 4).toInt(), 0)
        set(Calendar.MILLISECOND, 0)
      }.timeInMillis
    }.getOrNull()
  }

  // A failing query yields Long.MAX_VALUE, which ends the free-space loop at once.
  private fun freeSpace(): Long = runCatching { rootDir.usableSpace }.getOrDefault(Long.MAX_VALUE)

  companion object {
    // 512 MiB.
    const val DEFAULT_MIN_FREE_BYTES = 512L * 1024L * 1024L
    private const val COPY_BUFFER_BYTES = 64 * 1024
  }
}
