/*
 * Holds a context and a replaceable Training list; it declares nothing else.
 */
package com.oblevan.chips.tpsiprd.adapter

import android.content.Context

import com.oblevan.chips.tpsiprd.model.Training

class TrainingAdapter(
    val context: Context,
    var trainingList: List<Training>
)
