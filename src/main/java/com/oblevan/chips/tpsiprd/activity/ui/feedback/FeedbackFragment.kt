/*
 * Runs a training feedback form with thirteen questions. Six radio groups record the label of the
 * chosen button as the user picks, and seven text fields, plus the trainee and training IDs, are
 * read only at submit. Submit requires a training ID and a network connection. It then shows a
 * non-cancelable progress dialog and queues a form-encoded Volley POST of que_id[i]/answer[i]
 * pairs. The response handler dismisses the dialog and shows the server's message in a toast. On
 * status 200 it clears the form through resetFeedback, which reaches the views via _binding? so it
 * does nothing to them once the view is gone.
 */
package com.oblevan.chips.tpsiprd.activity.ui.feedback

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.databinding.FragmentFeedbackBinding
import com.oblevan.chips.tpsiprd.util.ApiUtil
import com.oblevan.chips.tpsiprd.util.view.NinjaIndicatorAlert
import org.json.JSONObject

class FeedbackFragment : Fragment() {

    private val TAG = "FeedbackFragment"
    /**
     * Radio answers hold the checked button's label text, so the server gets the shown wording
     * rather than an index. Each stays "" until its group is first checked, and that empty string
     * is what gets sent for an unanswered question.
     */
    private var ans1Val = ""
    private var ans2Val = ""
    private var ans3Val = ""
    private var ans4Val = ""
    private var ans5Val = ""
    private var ans6Val = ""
    /**
     * Text answers are copied here from the fields in feedbackApiCall, because getParams builds
     * the body from these fields and not from the views.
     */
    private var ans7Et = ""
    private var ans8Et = ""
    private var ans9Et = ""
    private var ans10Et = ""
    private var ans11Et = ""
    private var ans12Et = ""
    private var ans13Et = ""
    private var traineeID = ""
    private var trainingID = ""
    /**
     * Holds the most recent progress dialog, so both Volley callbacks dismiss the one that
     * showShowIndicator made for the current request.
     */
    private var ninjaIndAlert: NinjaIndicatorAlert? = null

    private var _binding: FragmentFeedbackBinding? = null
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val feedbackViewModel =
                ViewModelProvider(this).get(FeedbackViewModel::class.java)

        // The fragment system adds the returned root view to the container itself, so the view is
        // not attached here (attachToRoot is false).
        _binding = FragmentFeedbackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The training ID is the only field checked. Empty trainee IDs and unanswered questions
        // are still submitted, with "" as their value.
        _binding?.bSubmit?.setOnClickListener { view ->
            if (binding.includeL1.etTrainingId.text.toString().trim().isEmpty()) {
                // Focus goes first so the error icon shows on the focused field and the keyboard
                // opens for it.
                requestFocus(binding.includeL1.etTrainingId)
                binding.includeL1.etTrainingId.error = "ट्रेनिंग आईडी भरें"
                binding.includeL1.etTrainingId.visibility = View.VISIBLE

            } else {
                // With no connection, no request is built and the form keeps its contents; only a
                // toast tells the user to connect.
                if (AppController.isNetworkAvail(requireActivity())) {
                    feedbackApiCall()
                } else {
                    Toast.makeText(
                            requireActivity(),
                            "आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें|",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Each group's listener writes into its own answer field. Reselecting within a group
        // overwrites the earlier choice, so only the last pick is sent.
        _binding?.includeL1?.rgQ1?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans1Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ2?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans2Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ3?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans3Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ4?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans4Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ5?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans5Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ6?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans6Val = radioButton.text as String
        }
    }

    /**
     * Dropping the binding lets the views be freed. After this, the `binding` getter throws, and
     * the `_binding?` chains in later callbacks skip their work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The keyboard is forced visible only when the view actually took focus. If requestFocus
     * returns false, the window's soft input mode is left as it was.
     */
    private fun requestFocus(view: View) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
    }

    /**
     * A new dialog is built on every call and replaces the reference in ninjaIndAlert. Because it
     * is non-cancelable, the user cannot dismiss it while the request is pending.
     */
    private fun showIndicator(msg: String) {
        NinjaIndicatorAlert(requireActivity()).also { ninjaIndAlert = it }.init(msg)
        ninjaIndAlert?.setCancelable(false)
        ninjaIndAlert?.show()
    }


    private fun feedbackApiCall() {
        showIndicator(getString(R.string.lbl_ind_processing));
        ninjaIndAlert?.show()

        // The IDs and text answers are trimmed, so a field holding only spaces is sent as "".
        traineeID = _binding?.includeL1?.etTraineeId?.text.toString().trim()
        trainingID = _binding?.includeL1?.etTrainingId?.text.toString().trim()
        ans7Et = _binding?.includeL2?.etQ7?.text.toString().trim()
        ans8Et = _binding?.includeL2?.etQ8?.text.toString().trim()
        ans9Et = _binding?.includeL2?.etQ9?.text.toString().trim()
        ans10Et = _binding?.includeL2?.etQ10?.text.toString().trim()
        ans11Et = _binding?.includeL2?.etQ11?.text.toString().trim()
        ans12Et = _binding?.includeL2?.etQ12?.text.toString().trim()
        ans13Et = _binding?.includeL2?.etQ13?.text.toString().trim()

        // Overriding getParams makes Volley send the map as a form-urlencoded POST body. The two
        // listeners are given in order: success first, then failure.
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, ApiUtil.M_FEEDBACK_DETAILS,
            Response.Listener { response ->
                ninjaIndAlert?.dismiss()
                Log.d(TAG, "Resp Data - "+response)
                // The body must be JSON with "status" and "message". A missing key makes
                // JSONObject throw, and a non-numeric status makes parseInt throw; either way the
                // user is told that the feedback was not saved, as on a failed request.
                // The toasts use the application, as the fragment may have left its activity by
                // the time the answer comes.
                if (response != null) {
                    try {
                        val jsonResp = JSONObject(response)
                        val respStatus = jsonResp.get("status")
                        val messageStatus = jsonResp.get("message").toString()
                        // The status is turned into a string before parsing, so both a JSON number
                        // 200 and a string "200" count as success.
                        if (Integer.parseInt(respStatus.toString()) == 200) {
                            Toast.makeText(
                                AppController.instance!!,
                                messageStatus,
                                Toast.LENGTH_SHORT
                            ).show()
                            // The form is cleared only on success. After any other status, the
                            // server's message is shown and the inputs stay, so the user can
                            // resubmit without retyping.
                            resetFeedback()
                        }else{
                            Toast.makeText(
                                AppController.instance!!,
                                messageStatus,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(
                            AppController.instance!!,
                            "सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }, Response.ErrorListener { error ->
                ninjaIndAlert?.dismiss()
                // This runs for timeouts, connection failures and error HTTP statuses. It shows
                // the same "no server reply" toast as an unparsable body and leaves the form
                // filled.
                Toast.makeText(
                    AppController.instance!!,
                    "सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|",
                    Toast.LENGTH_SHORT
                ).show()
            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["training_id"] = trainingID
                params["trainee_id"] = traineeID
                params["ip_address"] = ""
                // Volley asks for the params only when it sends, so the application is the context
                // here.
                params["device_id"] = AppController.getDeviceId(AppController.instance!!)
                // Question numbers start at 1 while the array indexes start at 0. For example,
                // que_id[6]="7" is paired with answer[6]=ans7Et, and indexes 0–5 carry the radio
                // answers.
                params["que_id[0]"] = "1"
                params["answer[0]"] = ans1Val
                params["que_id[1]"] = "2"
                params["answer[1]"] = ans2Val
                params["que_id[2]"] = "3"
                params["answer[2]"] = ans3Val
                params["que_id[3]"] = "4"
                params["answer[3]"] = ans4Val
                params["que_id[4]"] = "5"
                params["answer[4]"] = ans5Val
                params["que_id[5]"] = "6"
                params["answer[5]"] = ans6Val
                params["que_id[6]"] = "7"
                params["answer[6]"] = ans7Et
                params["que_id[7]"] = "8"
                params["answer[7]"] = ans8Et
                params["que_id[8]"] = "9"
                params["answer[8]"] = ans9Et
                params["que_id[9]"] = "10"
                params["answer[9]"] = ans10Et
                params["que_id[10]"] = "11"
                params["answer[10]"] = ans11Et
                params["que_id[11]"] = "12"
                params["answer[11]"] = ans12Et
                params["que_id[12]"] = "13"
                params["answer[12]"] = ans13Et
                return params
            }
        }
        // Zero retries means the form is sent once. If it times out after AppController.TIME_OUT,
        // control goes straight to the error listener rather than re-posting.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            AppController.TIME_OUT,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Queuing returns at once. The dialog shown above stays up until one of the two listeners
        // dismisses it.
        AppController.instance!!.addToRequestQueue(stringRequest)
    }

    private fun resetFeedback() {

        _binding?.includeL1?.etTraineeId?.text?.clear()
        _binding?.includeL1?.etTrainingId?.text?.clear()
        // The listener is detached before clearCheck and reattached afterwards. Clearing reports a
        // checked id of -1, for which findViewById finds no button, and assigning that null to the
        // non-null RadioButton would throw.
        _binding?.includeL1?.rgQ1?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ1?.clearCheck()
        _binding?.includeL1?.rgQ1?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans1Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ2?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ2?.clearCheck()
        _binding?.includeL1?.rgQ2?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans2Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ3?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ3?.clearCheck()
        _binding?.includeL1?.rgQ3?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans3Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ4?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ4?.clearCheck()
        _binding?.includeL1?.rgQ4?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans4Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ5?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ5?.clearCheck()
        _binding?.includeL1?.rgQ5?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans5Val = radioButton.text as String
        }
        _binding?.includeL1?.rgQ6?.setOnCheckedChangeListener(null)
        _binding?.includeL1?.rgQ6?.clearCheck()
        _binding?.includeL1?.rgQ6?.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId)
            ans6Val = radioButton.text as String
        }
        // The text answer fields are not reset here, because feedbackApiCall reads them again from
        // these cleared views before the next send.
        _binding?.includeL2?.etQ7?.text?.clear()
        _binding?.includeL2?.etQ8?.text?.clear()
        _binding?.includeL2?.etQ9?.text?.clear()
        _binding?.includeL2?.etQ10?.text?.clear()
        _binding?.includeL2?.etQ11?.text?.clear()
        _binding?.includeL2?.etQ12?.text?.clear()
        _binding?.includeL2?.etQ13?.text?.clear()
        // The cleared groups are unanswered again, so their answers go as "" until a new choice.
        ans1Val = ""
        ans2Val = ""
        ans3Val = ""
        ans4Val = ""
        ans5Val = ""
        ans6Val = ""

    }
}
