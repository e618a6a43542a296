package com.lanlato.polishedrecognition.pipeline

/**
 * Thin OS-facilities seam: calls forward to the installed [Backend] and are
 * no-ops until one is installed.
 */
object CoreOs {
  /** `android.os.Process.THREAD_PRIORITY_BACKGROUND` (= 10). */
  const val THREAD_PRIORITY_BACKGROUND = 10

  fun setThreadPriority(priority: Int) { backend?.setThreadPriority(priority) }

  /**
   * Replaces any earlier backend; until then priority requests are dropped.
   */
  fun install(backend: Backend) { this.backend = backend }

  @Volatile
  private var backend: Backend? = null

  interface Backend {
    fun setThreadPriority(priority: Int)
  }
}
