package com.oblevan.chips.tpsiprd.model

// this object is for adding attendance data
data class AttendData(
    var training_id: String,
    var trainee_id: String,
    var training_date: String,
    var attendance_date: String,
    var attendance_time: String,
    var attendance_status: String,
    var attendance_shift: String
)
