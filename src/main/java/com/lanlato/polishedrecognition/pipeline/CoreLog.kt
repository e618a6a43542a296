package com.lanlato.polishedrecognition.pipeline

/**
 * Thin logging seam: calls forward to the installed [Backend] and are no-ops
 * until one is installed.
 */
object CoreLog {
  /**
   * Each call reads the volatile backend once, so a concurrent install cannot null it mid-call.
   */
  fun d(tag: String, message: String) { backend?.d(tag, message) }
  fun i(tag: String, message: String) { backend?.i(tag, message) }
  fun w(tag: String, message: String) { backend?.w(tag, message) }
  fun e(tag: String, message: String, throwable: Throwable? = null) { backend?.e(tag, message, throwable) }

  /**
   * Replaces any earlier backend for all later calls.
   */
  fun install(backend: Backend) { this.backend = backend }

  @Volatile
  private var backend: Backend? = null

  interface Backend {
    fun d(tag: String, message: String)
    fun i(tag: String, message: String)
    fun w(tag: String, message: String)
    fun e(tag: String, message: String, throwable: Throwable? = null)
  }
}
