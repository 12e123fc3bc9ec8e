/*
 * Mutable holder whose five string fields, including both ids, all accept null.
 */
package com.oblevan.chips.tpsiprd.model

data class Trainee(
    var trainingId: String?,
    var traineeId: String?,
    var attendanceTime: String?,
    var trainingDate: String?,
    var attendanceStatus: String?
)
