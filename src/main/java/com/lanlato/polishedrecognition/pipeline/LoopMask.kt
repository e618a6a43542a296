package com.lanlato.polishedrecognition.pipeline

/**
 * Degenerate-repetition detection for STT output
 * (`mich liebe mich liebe mich liebe …`). This helper finds runs of a window
 * repeated at least [minRep] times back-to-back and replaces each run with a
 * sentinel while the non-loop text is preserved.
 *
 * Only contiguous, aligned repetitions are flagged, so one-off echoes
 * (`yes, yes`) are untouched.
 */
object LoopMask {
  const val DEFAULT_MIN_REPETITIONS = 4
  const val DEFAULT_MAX_PHRASE_LEN = 8

  /** Marker inserted in place of collapsed loop runs. */
  const val SENTINEL = "<loop>"

  data class Compressed(val tokens: List<String>, val loopedTokenCount: Int)

  /**
   * Scans [tokens] for repeated runs and replaces every match of a phrase
   * (length 1..maxPhraseLen) repeated ≥ minRep times consecutively with a
   * single [SENTINEL]. Overlapping spans are folded only once. Returns the
   * compressed list and how many tokens were folded.
   */
  fun compress(
    tokens: List<String>,
    minRep: Int = DEFAULT_MIN_REPETITIONS,
    maxPhraseLen: Int = DEFAULT_MAX_PHRASE_LEN,
  ): Compressed {
    val spans = loopSpans(tokens, minRep, maxPhraseLen)
    // Returns the input list itself when nothing loops.
    if (spans.isEmpty()) return Compressed(tokens, 0)

    // Sorted by start, a single forward pass folds them all.
    val out = ArrayList<String>()
    var folded = 0
    var cursor = 0
    // On equal starts the shorter span comes first and wins; later overlapping spans are skipped.
    for (span in spans.sortedWith(compareBy({ it.start }, { it.endExclusive }))) {
      if (span.start < cursor) continue // overlaps an already folded span
      out.addAll(tokens.subList(cursor, span.start))
      out.add(SENTINEL)
      // Counts tokens covered, not removed; e.g. a span [2,10) adds 8 while the output shrinks by
      // 7.
      folded += span.endExclusive - span.start
      cursor = span.endExclusive
    }
    if (cursor < tokens.size) out.addAll(tokens.subList(cursor, tokens.size))
    return Compressed(out, folded)
  }

  /**
   * Scans for repeated runs — phrase P of length 1..maxPhraseLen repeated
   * ≥ minRep times consecutively — and returns the [start, endExclusive)
   * token span of every match, shortest phrase lengths first. Within one
   * phrase length a match is consumed; spans of different lengths may overlap.
   */
  fun loopSpans(
    tokens: List<String>,
    minRep: Int = DEFAULT_MIN_REPETITIONS,
    maxPhraseLen: Int = DEFAULT_MAX_PHRASE_LEN,
  ): List<Span> {
    // With minRep 1 every window would count as a loop.
    require(minRep >= 2) { "minRep must be >= 2" }
    require(maxPhraseLen >= 1) { "maxPhraseLen must be >= 1" }
    val n = tokens.size
    val spans = ArrayList<Span>()
    for (k in 1..maxPhraseLen) {
      var i = 0
      // Enough tokens must remain for minRep copies; e.g. k=2, minRep=4 needs i+8 <= n.
      scan@ while (k * minRep + i <= n) {
        val window = tokens.subList(i, i + k)
        for (rep in 1 until minRep) {
          if (tokens.subList(i + rep * k, i + (rep + 1) * k) != window) {
            // Slide by one token on a mismatch so every alignment is tried.
            i++
            continue@scan
          }
        }
        var reps = minRep
        // Extend while the next whole window matches; a partial trailing copy is left out.
        while (true) {
          val nextEnd = i + (reps + 1) * k
          if (nextEnd > n) break
          if (tokens.subList(i + reps * k, nextEnd) != window) break
          reps++
        }
        val end = i + reps * k
        spans.add(Span(i, end))
        // Resume after the run, so one phrase length never yields overlapping spans.
        i = end
      }
    }
    return spans
  }

  data class Span(val start: Int, val endExclusive: Int)
}
