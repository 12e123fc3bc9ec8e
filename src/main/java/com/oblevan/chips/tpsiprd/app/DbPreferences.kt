/*
 * Wraps the private SharedPreferences file TPSIPRD_DATA, holding one attendance record as seven
 * string keys. initObj must run first, because every other member dereferences mSharedPref or
 * mEditor with !!. setAttendanceData writes all seven keys and commits synchronously.
 * getAttendanceData rebuilds an AttendData and throws if any key is missing, while the
 * single-field getters return null instead.
 */
package com.oblevan.chips.tpsiprd.app

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.chips.tpsiprd.model.AttendData

class DbPreferences(val context: Context) {

    private var mSharedPref: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    fun initObj(){
        mSharedPref = context.getSharedPreferences("TPSIPRD_DATA", Context.MODE_PRIVATE)
        // One editor is kept and reused for every later write.
        mEditor = mSharedPref!!.edit()
    }

    fun setAttendanceData(trainingId: String, traineeId: String, trainingDate: String, attendanceDate: String,
        attendanceTime: String, attendanceStatus: String, attendanceShift: String){
        mEditor!!.putString("TRAINING_ID", trainingId)
        mEditor!!.putString("TRAINEE_ID", traineeId)
        mEditor!!.putString("TRAINING_DATE", trainingDate)
        mEditor!!.putString("ATTENDANCE_DATE", attendanceDate)
        mEditor!!.putString("ATTENDANCE_TIME", attendanceTime)
        mEditor!!.putString("ATTENDANCE_STATUS", attendanceStatus)
        mEditor!!.putString("ATTENDANCE_SHIFT", attendanceShift)
        // commit blocks until the write is on disk; its boolean result is ignored.
        mEditor!!.commit()
    }

    fun getAttendanceData(): AttendData {
        val trainingId = mSharedPref!!.getString("TRAINING_ID", null)
        val traineeId = mSharedPref!!.getString("TRAINEE_ID", null)
        val trainingDate = mSharedPref!!.getString("TRAINING_DATE", null)
        val attendanceDate = mSharedPref!!.getString("ATTENDANCE_DATE", null)
        val attendanceTime = mSharedPref!!.getString("ATTENDANCE_TIME", null)
        val attendanceStatus = mSharedPref!!.getString("ATTENDANCE_STATUS", null)
        val attendanceShift = mSharedPref!!.getString("ATTENDANCE_SHIFT", null)
        // Each !! throws NullPointerException when its key is absent, for example before the first
        // setAttendanceData or after clearSharedPreference.
        return AttendData(trainingId!!, traineeId!!, trainingDate!!, attendanceDate!!, attendanceTime!!, attendanceStatus!!, attendanceShift!!)
    }

    val trainingId: String? get() {
        return mSharedPref!!.getString("TRAINING_ID", null)
    }

    val traineeId: String? get() {
        return mSharedPref!!.getString("TRAINEE_ID", null)
    }

    val trainingDate: String? get() {
        return mSharedPref!!.getString("TRAINING_DATE", null)
    }

    val attendanceDate: String? get() {
        return mSharedPref!!.getString("ATTENDANCE_DATE", null)
    }

    val attendanceTime: String? get() {
        return mSharedPref!!.getString("ATTENDANCE_TIME", null)
    }

    val attendanceStatus: String? get() {
        return mSharedPref!!.getString("ATTENDANCE_STATUS", null)
    }

    val attendanceShift: String? get() {
        return mSharedPref!!.getString("ATTENDANCE_SHIFT", null)
    }

    /**
     * Overwrites only the shift and leaves the other six keys unchanged.
     */
    fun setAttendanceShift(strData: String){
        mEditor!!.putString("ATTENDANCE_SHIFT", strData)
        mEditor!!.commit()
    }

    fun getAttendanceDataStr(): String? {
        // Reads ATTENDANCE_DATA, a key separate from the seven fields written above.
        return mSharedPref!!.getString("ATTENDANCE_DATA", null)
    }

    fun clearSharedPreference() {
        // A fresh editor clears every key in TPSIPRD_DATA, not just the attendance fields.
        val editor: SharedPreferences.Editor = mSharedPref!!.edit()
        editor.clear()
        editor.commit()
    }

}
