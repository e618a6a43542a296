/*
 * Value record pairing profile samples with an optional last-applied seconds value; both default
 * to empty.
 */
package com.lanlato.polishedrecognition.config

data class SttProviderProfile(
    val samples: List<SttProfileSample> = emptyList(),
    val lastAppliedSeconds: Double? = null,
)
