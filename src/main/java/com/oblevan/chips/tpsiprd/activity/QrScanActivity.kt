/*
 * Scans a QR code with the camera and posts its text as the training id to a shift-specific
 * attendance endpoint. initViews reads the trainee id, location and shift from the launching
 * intent, builds the scanner view and asks for camera permission. The permission result either
 * restarts the preview or shows a blocking dialog that asks again. Each decoded result goes
 * through handleResult to attendanceApiCall, which shows a progress indicator and queues a Volley
 * POST. A parsed response shows the server message and finishes the activity, while a failure
 * toasts and resumes the preview for another scan.
 */
package com.oblevan.chips.tpsiprd.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.app.DbPreferences
import com.oblevan.chips.tpsiprd.databinding.ActivityQrScanBinding
import com.oblevan.chips.tpsiprd.databinding.LayoutCustomToastBinding
import com.oblevan.chips.tpsiprd.util.ApiUtil
import com.oblevan.chips.tpsiprd.util.NinjaDateUtil
import com.oblevan.chips.tpsiprd.util.view.NinjaIndicatorAlert
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.json.JSONObject

class QrScanActivity : AppCompatActivity(), ZBarScannerView.ResultHandler {

    private lateinit var binding: ActivityQrScanBinding
    lateinit var scannerView: ZBarScannerView
    private lateinit var context: Context
    private val TAG = "QrScanActivity"
    /**
     * Filled from the TRAINEE_ID, LAT_LONG and SHIFT_TYPE extras in initViews, where a missing
     * extra becomes the text "null". shiftType "1" or "2" picks both the endpoint and the shift
     * flag that is sent.
     */
    var traineeId = ""
    var latLong = ""
    var shiftType = ""
    /**
     * Built in initViews before any scan can happen, and written only after a response with status
     * 200.
     */
    var dbPreferences: DbPreferences? = null
    /**
     * Replaced by a new instance on each showIndicator call, and both listeners dismiss whichever
     * instance is current.
     */
    var ninjaIndAlert: NinjaIndicatorAlert? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    /**
     * Order matters here. context is set before the preferences and the scanner are built from it,
     * and scannerView exists before checkCameraPermission, because the permission path calls
     * resetPreview on it.
     */
    fun initViews() {
        supportActionBar!!.hide()
        context = this

        traineeId = intent.getStringExtra("TRAINEE_ID").toString()
        latLong = intent.getStringExtra("LAT_LONG").toString()
        shiftType = intent.getStringExtra("SHIFT_TYPE").toString()

        dbPreferences = DbPreferences(context)
        dbPreferences!!.initObj()

        initializeQRCamera()
        checkCameraPermission()

        // The button's selected state mirrors the flash, so each tap flips both together.
        binding.flashToggle.setOnClickListener {
            if (binding.flashToggle.isSelected) {
                offFlashLight()
            } else {
                onFlashLight()
            }
        }
    }

    /**
     * Configures the view, starts the camera and only then attaches the view to the container;
     * onResume starts the camera again later in the lifecycle.
     */
    fun initializeQRCamera() {
        scannerView = ZBarScannerView(context)
        scannerView.setResultHandler(this)
        scannerView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTranslucent))
        scannerView.setBorderColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        scannerView.setLaserColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        scannerView.setBorderStrokeWidth(10)
        scannerView.setSquareViewFinder(true)
        scannerView.setupScanner()
        scannerView.setAutoFocus(true)
        startQRCamera()
        binding.containerScanner.addView(scannerView)
    }

    private fun startQRCamera() {
        scannerView.startCamera()
    }

    /**
     * A null result is treated like empty contents.
     */
    override fun handleResult(result: Result?) {
        onQrResult(result?.contents)
    }

    /**
     * Empty or null contents only raise a toast, and any other text is sent as the training id.
     */
    private fun onQrResult(contents: String?) {

        if (contents.isNullOrEmpty()) {
            showToast("Empty Qr Result")
        } else {

            attendanceApiCall(contents)
        }

    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stops and restarts the camera, then stops the preview and resumes it with this activity as
     * the result handler, so scanning starts once permission is granted.
     */
    private fun resetPreview() {
        scannerView.stopCamera()
        scannerView.startCamera()

        scannerView.stopCameraPreview()
        scannerView.resumeCameraPreview(this)
    }

    private fun onFlashLight() {
        binding.flashToggle.isSelected = true
        scannerView.flash = true
    }

    private fun offFlashLight() {
        binding.flashToggle.isSelected = false
        scannerView.flash = false
    }

    /**
     * The result handler is set again on each resume, and the camera runs only between onResume
     * and onPause.
     */
    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        scannerView.stopCamera()
    }

    /**
     * Asks the system for CAMERA with request code 0, and the answer arrives in
     * onRequestPermissionsResult. If the request throws IllegalArgumentException, the current
     * permission state is checked directly instead.
     */
    private fun checkCameraPermission() {
        try {
            val permissions = arrayOf(
                Manifest.permission.CAMERA
            )
            ActivityCompat.requestPermissions(
                this,
                permissions,
                0
            )
        } catch (e: IllegalArgumentException) {
            checkIfCameraPermissionIsGranted()
        }
    }

    /**
     * The dialog cannot be cancelled by back press or an outside touch, so its Ok button, which
     * requests the permission again, is the only way out.
     */
    private fun checkIfCameraPermissionIsGranted() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            resetPreview()
        } else {
            val cameraAlert: AlertDialog = MaterialAlertDialogBuilder(this)
                .setTitle("Permission required")
                .setMessage("This application needs to access the camera to process QR code")
                .setPositiveButton(
                    "Ok"
                ) { dialog, which -> checkCameraPermission() }
                .setCancelable(false).create()
            cameraAlert.setCanceledOnTouchOutside(false)
            cameraAlert.show()
        }
    }

    /**
     * The request code is not checked, so any permission result re-runs the granted check.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        checkIfCameraPermissionIsGranted()
    }

    /**
     * Passes the text under QR_RESP, the key that AttendanceActivity reads.
     */
    fun callAttendance(qrresp: String) {
        val intent = Intent(this, AttendanceActivity::class.java)
        intent.putExtra("QR_RESP", qrresp)
        startActivity(intent)
    }

    private fun showIndicator(msg: String) {
        ninjaIndAlert = NinjaIndicatorAlert(this)
        ninjaIndAlert!!.init(msg)
        ninjaIndAlert?.setCancelable(false)
        ninjaIndAlert?.show()
    }

    /**
     * trainingId is the raw QR contents. For example, shiftType "2" selects the second-shift
     * endpoint and adds evening_attendance=1 to the form body.
     */
    private fun attendanceApiCall(trainingId: String) {

        // The endpoint depends on the shift; any other shift leaves the URL empty
        var url = ""
        if (shiftType == "1") {
            url = ApiUtil.M_ATTENDANCE_DETAILS_1ST_SHIFT
        } else if (shiftType == "2") {
            url = ApiUtil.M_ATTENDANCE_DETAILS_2ND_SHIFT
        }

        showIndicator(getString(R.string.lbl_ind_processing))
        ninjaIndAlert?.show()

        // Time and date are captured when the scan is handled, not when Volley builds the body,
        // and are sent as attendance_time and training_date.
        val timeStamp = NinjaDateUtil.curTimeStr
        val dateStamp = NinjaDateUtil.curDateStr

        // A body that is not JSON, or a missing or non-numeric status, throws inside the try. That
        // skips finish and ends in the retry toast with the preview resumed.
        val resp = Response.Listener<String> { response ->
            try {
                ninjaIndAlert?.dismiss()
                Log.d(TAG, "Resp Data - $response")
                if (response != null) {

                    val respObj = JSONObject(response)
                    val status: Int = respObj.get("status").toString().toInt()
                    val message = respObj.get("message").toString()

                    // Only status 200 stores attendance. Each missing field is stored as an empty
                    // string, and the stored status is the literal "Done" together with the
                    // current shift.
                    if (status == 200) {
                        val training_id: String =
                            if (respObj.has("training_id")) respObj.get("training_id").toString() else ""
                        val trainee_id: String =
                            if (respObj.has("trainee_id")) respObj.get("trainee_id").toString() else ""
                        val training_date: String =
                            if (respObj.has("training_date")) respObj.get("training_date")
                                .toString() else ""
                        val attendance_date: String =
                            if (respObj.has("attendance_date")) respObj.get("attendance_date")
                                .toString() else ""
                        val attendance_time: String =
                            if (respObj.has("attendance_time")) respObj.get("attendance_time")
                                .toString() else ""
                        dbPreferences?.setAttendanceData(
                            training_id, trainee_id, training_date,
                            attendance_date, attendance_time, "Done", shiftType
                        )
                    }
                    showCustomToast(message)
                }
                // Reached for every parsed response of any status, so a non-200 reply also closes
                // the scanner after its message.
                finish()
            } catch (e: Exception) {
                showToast("Attendance could not be marked, please scan again")
                scannerView.resumeCameraPreview(this@QrScanActivity)
            }
        }
        // Network failures, timeouts and HTTP error codes arrive here; with zero retries there is
        // only one attempt.
        val errorResp = Response.ErrorListener { error ->
            ninjaIndAlert?.dismiss()
            showToast("Attendance could not be marked, please scan again")
            scannerView.resumeCameraPreview(this@QrScanActivity)
        }

        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url, resp, errorResp) {
                // Volley calls this when it builds the form-encoded body. attendance_status is
                // always "1", and at most one shift flag is added, with none for any shiftType
                // other than "1" or "2".
                protected override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["training_id"] = trainingId
                    params["trainee_id"] = traineeId
                    params["attendance_time"] = timeStamp
                    params["training_date"] = dateStamp
                    params["attendance_status"] = "1"
                    params["latlong"] = latLong
                    params["device_id"] = AppController.getDeviceId(this@QrScanActivity)
                    if (shiftType == "1") {
                        params["morng_attendance"] = "1"
                    } else if (shiftType == "2") {
                        params["evening_attendance"] = "1"
                    }
                    return params
                }
            }

        // No retries are made, so the request gets a single attempt bounded by
        // AppController.TIME_OUT.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            AppController.TIME_OUT,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // instance is force-unwrapped, so AppController must already exist when a scan is handled.
        AppController.instance!!.addToRequestQueue(stringRequest)

    }

    /**
     * Inflates a custom layout as the toast view and shows it centred vertically for the long
     * duration, so server messages stay readable as the activity finishes.
     */
    private fun showCustomToast(msg: String) {
        val customToastBinding: LayoutCustomToastBinding =
            LayoutCustomToastBinding.inflate(layoutInflater)
        customToastBinding.tvMsg.text = msg
        val toast = Toast(applicationContext)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = customToastBinding.root
        toast.show()
    }

}
