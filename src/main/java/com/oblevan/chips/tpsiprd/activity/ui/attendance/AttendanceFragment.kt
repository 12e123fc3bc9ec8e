package com.oblevan.chips.tpsiprd.activity.ui.attendance

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.activity.QrScanActivity
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.app.DbPreferences
import com.oblevan.chips.tpsiprd.databinding.FragmentAttendanceBinding
import com.oblevan.chips.tpsiprd.model.AttendData
import com.robin.locationgetter.EasyLocation

class AttendanceFragment : Fragment() {

  private var attendData: AttendData? = null
  private var _binding: FragmentAttendanceBinding? = null
  // Position 0 of the shift list means no shift has been chosen
  private var mShiftIndex: Int = 0

  private val TAG = "AttendanceFragment"

  /**
   * Throws if used before onCreateView or after onDestroyView; code that may run outside that
   * window goes through _binding instead.
   */
  private val binding get() = _binding!!

  var dbPreferences: DbPreferences? = null
  var latLong: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    dbPreferences = DbPreferences(requireActivity())
    dbPreferences!!.initObj()

    // Location is requested once per fragment creation; until the callback fires, latLong keeps
    // its initial value and that is what the scanner receives.
    fetchLocation()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val attendanceViewModel = ViewModelProvider(this)[AttendanceViewModel::class.java]

    _binding = FragmentAttendanceBinding.inflate(inflater, container, false)

    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding.bScan.setOnClickListener {

      if (binding.etUserId.text.toString().trim().isEmpty()) {

        requestFocus(binding.etUserId)
        binding.etUserId.error = "ट्रेनी आईडी भरें"
        binding.etUserId.visibility = View.VISIBLE

      } else {

        // Checks run in order: trainee ID, then shift, then network; only when all pass is the
        // scanner launched.
        if (mShiftIndex == 0){
          showAlert("शिफ्ट सेलेक्ट करें")
        } else {

              if (AppController.isNetworkAvail(requireActivity())) {
                launchScanner()
              } else {
                showAlert("आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें")
              }

        }
      }
    }

    ArrayAdapter.createFromResource(
      requireActivity(),
      R.array.shift_list,
      android.R.layout.simple_spinner_item
    ).also { adapter ->
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      _binding?.spinnerShift?.adapter = adapter
    }

    if(_binding?.spinnerShift != null) {
      binding.spinnerShift.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long
        ) {
          parent?.getItemAtPosition(position)
          // The raw spinner position is the shift number, so the list order must match the shift
          // numbering.
          mShiftIndex = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
          mShiftIndex = 0
        }
      }

    }

    // This also runs on every resume, so preference values written while the scanner was open
    // appear on return.
    loadAttendanceData()

  }

  private fun loadAttendanceData() {

    dbPreferences?.let {
      it.trainingId?.let {
        _binding?.incAttendanceView?.tvTrainingId?.setText("ट्रेनिंग आईडी : $it")
      }
    }

    dbPreferences?.let {
      it.traineeId?.let {
        _binding?.incAttendanceView?.tvTraineeId?.setText("ट्रेनी आईडी : $it")
      }
    }

    dbPreferences?.let {
      it.trainingDate?.let {
        _binding?.incAttendanceView?.tvTrainingDate?.setText("ट्रेनिंग दिनांक : $it")
      }
    }

    // The panel is hidden when dbPreferences or attendanceDate is null, because either makes this
    // let chain yield null. When attendanceDate is set, attendanceTime must also be non-null, or
    // this throws.
    dbPreferences?.let {
      it.attendanceDate?.let {
        _binding?.incAttendanceView?.tvAttendanceDate
          ?.setText("उपस्थिति दिनांक एवं समय : $it " + "${dbPreferences?.attendanceTime!!}")

        _binding?.incAttendanceView?.root?.visibility = View.VISIBLE
      }

    } ?: kotlin.run {
      _binding?.incAttendanceView?.root?.visibility = View.GONE
    }

    dbPreferences?.let {
      it.attendanceStatus?.let {
        _binding?.incAttendanceView?.tvAttendanceStatus?.setText("उपस्थिति दर्ज किया : $it")
      }
    }

    dbPreferences?.let {
      it.attendanceShift?.let {
        // Appends the ordinal suffix: shift "1" shows as "1st", shift "2" as "2nd".
        _binding?.incAttendanceView?.tvAttendanceShift?.setText("उपस्थिति शिफ्ट : $it" + if (it == "2") "nd" else "st")
      }
    }
  }

  fun launchScanner() {
    val i = Intent(activity, QrScanActivity::class.java)
    i.putExtra("TRAINEE_ID", _binding?.etUserId?.text.toString().trim())
    i.putExtra("LAT_LONG", latLong)
    // Sent as text, e.g. position 2 becomes "2".
    i.putExtra("SHIFT_TYPE", "$mShiftIndex")
    startActivity(i)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  override fun onResume() {
    super.onResume()
    loadAttendanceData()
  }

  private fun requestFocus(view: View) {
    if (view.requestFocus()) {
      // The keyboard is forced open only when the field actually took focus.
      requireActivity().window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
      )
    }
  }

  fun bindTrainee() {
    dbPreferences?.let {
      it.trainingId?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.traineeId?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.trainingDate?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.attendanceDate?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.attendanceTime?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.attendanceStatus?.let {
        Log.d("Joker", "MKS: $it")
      }
    }

    dbPreferences?.let {
      it.attendanceShift?.let {
        Log.d("Joker", "MKS: $it")
      }
    }
  }

  private fun fetchLocation() {
    EasyLocation(requireActivity(), object : EasyLocation.EasyLocationCallBack {

      override fun getLocation(location: Location) {
        // Stored as "latitude,longitude", e.g. "25.6,85.1".
        latLong = "${location.latitude},${location.longitude}"
      }

      override fun locationSettingFailed() {
        Log.d(TAG, "Location Setting Failed")
      }

      override fun permissionDenied() {
        Log.d(TAG, "Permission Denied")
      }

    })
  }

  private fun showAlert(msg: String) {
    val dialog = Dialog(requireActivity())
    // A transparent window background lets the custom layout's own shape show without the default
    // dialog frame.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setContentView(R.layout.layout_alert)
    dialog.setTitle("Alert")
    val tv_message = dialog.findViewById<TextView>(R.id.tv_message)
    val ok_button = dialog.findViewById<AppCompatButton>(R.id.b_ok)
    tv_message.text = msg
    dialog.show()
    ok_button.setOnClickListener { dialog.dismiss() }
  }

}
