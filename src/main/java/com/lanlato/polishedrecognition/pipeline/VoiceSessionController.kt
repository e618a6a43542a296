package com.lanlato.polishedrecognition.pipeline

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

fun newSessionId(now: Date = Date()): String {
    // Locale.US keeps ASCII digits on any device; the random suffix separates sessions started in
    // the same minute.
    val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(now)
    // Short random suffix: the first group of a random UUID.
    val suffix = UUID.randomUUID().toString().substringBefore('-')
    return "$stamp-$suffix"
}
