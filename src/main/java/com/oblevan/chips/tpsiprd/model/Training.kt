/*
 * Immutable pairing of a training id with a non-null relieving PDF URL string.
 */
package com.oblevan.chips.tpsiprd.model

data class Training(
    val trainingId: String,
    val relievingPdfUrl: String
)
