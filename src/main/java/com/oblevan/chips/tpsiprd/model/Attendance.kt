/*
 * Immutable record of an id, name, string timestamp and boolean attendance flag.
 */
package com.oblevan.chips.tpsiprd.model

data class Attendance(val id: String,val name:String,val timestamp:String,val isAttendance:Boolean)
