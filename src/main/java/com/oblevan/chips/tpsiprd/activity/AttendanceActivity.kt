/*
 * Shows the QR_RESP text that QrScanActivity.callAttendance passes in as a short toast, and closes
 * when the submit button is pressed.
 */
package com.oblevan.chips.tpsiprd.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.chips.tpsiprd.databinding.ActivityAttendanceBinding
import com.oblevan.chips.tpsiprd.model.Attendance

class AttendanceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAttendanceBinding
    var attendance : Attendance?=null
    var qrResp = ""
    val gson: Gson = GsonBuilder().serializeNulls().create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAttendanceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    fun initViews(){

        // getStringExtra returns null when the extra is absent, and toString() on that null gives
        // the text "null", so qrResp is never null.
        qrResp = intent.getStringExtra("QR_RESP").toString()
        Toast.makeText(this, qrResp, Toast.LENGTH_SHORT).show()

        binding.bSubmit.setOnClickListener {
            finish()
        }
    }
}
