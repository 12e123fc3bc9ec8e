/*
 * Looks up a training by the id typed into the form, shows its relieving-letter details in a card,
 * and lets the user download or view the letter PDF. The search button checks the input and the
 * network, then relievingApiCall sends one Volley GET request. Its response either goes to
 * bindRelievingCard or hides the card and raises an alert through showMsg. bindRelievingCard
 * stores the letter address in pdfFileURL, which the download and view buttons both read later.
 * Downloads go through the system DownloadManager, and a receiver registered in onCreate and
 * unregistered in onDestroy matches completion broadcasts against the last enqueued id.
 */
package com.oblevan.chips.tpsiprd.activity.ui.relieving

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.databinding.FragmentRelievingBinding
import com.oblevan.chips.tpsiprd.util.ApiUtil
import com.oblevan.chips.tpsiprd.util.view.NinjaIndicatorAlert
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RelievingFragment : Fragment() {

    private lateinit var viewModel: RelievingViewModel

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks reach it through ?. so an
     * answer that arrives after the view is gone touches nothing.
     */
    private var _binding: FragmentRelievingBinding? = null

    private val TAG = "RelievingFragment"

    private var ninjaIndAlert: NinjaIndicatorAlert?=null
    /**
     * Holds the id of the most recent enqueued download and is zero until downloadPdf runs; each
     * new download overwrites it, so only the latest one gets a completion toast.
     */
    private var downloadID: Long = 0
    /**
     * Set from the shown record's file_name, and emptied when the record has none, so the buttons
     * never fetch an earlier training's letter.
     */
    private var pdfFileURL = ""

    companion object {
        fun newInstance() = RelievingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered for the fragment's lifetime rather than the view's, so completions still
        // arrive while the view is recreated; it is paired with unregisterReceiver in onDestroy.
        requireActivity().registerReceiver(
            onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentRelievingBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding?.bFind?.setOnClickListener{
            // Blank or whitespace-only ids never reach the server; the field gets focus and an
            // inline error instead.
            if(_binding!!.etTrainingId.text.toString().trim().isEmpty()) {
                requestFocus(_binding!!.etTrainingId)
                _binding!!.etTrainingId.error = "ट्रेनिंग आईडी भरें"
                _binding!!.etTrainingId.visibility = View.VISIBLE

            }else {
                if (AppController.isNetworkAvail(requireActivity())) {
                    // The trimmed text is passed as is, so an input of " 42 " requests the
                    // endpoint with 42 appended.
                    relievingApiCall(_binding!!.etTrainingId.text.toString().trim())
                } else {
                    Toast.makeText(
                        requireActivity(),
                        "आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें|",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        _binding?.includeRelieving?.bDownload?.setOnClickListener {
            // Reads pdfFileURL at click time, so it uses the last bound record, or an empty string
            // before any successful search.
            downloadPdf(pdfFileURL)
        }
        // Hands pdfFileURL over unchanged, even when empty, under the PDF_URL key that
        // RelievingPdfActivity reads.
        _binding?.includeRelieving?.bView?.setOnClickListener { openPdfAct() }
    }

    private fun requestFocus(view: View) {
        // The soft keyboard is forced open only when focus actually moved to the field.
        if (view.requestFocus()) {
            requireActivity().window
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun openPdfAct(){
        val intent = Intent(activity, RelievingPdfActivity::class.java)
        intent.putExtra("PDF_URL", pdfFileURL)
        startActivity(intent)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(RelievingViewModel::class.java)
    }

    /**
     * Show progress indicator
     * @param msg
     *
     */
    private fun showIndicator(msg : String){
        // Each call builds a new alert and replaces the reference, so the dismiss calls in the
        // listeners act on the latest one.
        ninjaIndAlert = NinjaIndicatorAlert(requireActivity())
        ninjaIndAlert!!.init(msg)
        ninjaIndAlert?.setCancelable(false)
        ninjaIndAlert?.show()
    }

    private fun relievingApiCall(trId: String) {

        showIndicator(getString(R.string.lbl_ind_processing))
        ninjaIndAlert?.show()

        // The id is concatenated straight onto the endpoint constant, with no separator or
        // encoding added here.
        val url = ApiUtil.M_RELIVING_DETAILS+trId
        val stringRequest	= object : StringRequest(
            Request.Method.GET, url, Response.Listener { response ->
                ninjaIndAlert?.dismiss()
                Log.d(TAG,"Resp Data - "+response)
                if(response!=null){
                    try {
                        val resultObj = JSONObject(response)
                        // Status arrives as any JSON value and is parsed via its string form; a
                        // non-numeric status throws, and is taken as a failed request below.
                        val status = resultObj.get("status").toString().toInt()
                        val msg = resultObj.get("message").toString()
                        if(status == 200) {
                            // Records sit under the key "0"; taking its string form and reparsing
                            // it with JSONArray works whether the server sends an array or a
                            // string holding one. Only the first element is shown.
                            val dataObj = resultObj.get("0") .toString()
                            val jsonArray = JSONArray(dataObj)

                            if(jsonArray.length()> 0){
                                // An element that is not a JSON object fails this cast and lands
                                // in the catch block with the server-error message.
                                bindRelievingCard(jsonArray.get(0) as JSONObject)
                            } else {
                                _binding?.includeRelieving?.rlRoot?.visibility = View.GONE
                                showMsg("इस ट्रेनिंग आई डी से कोई डाटा उपलब्ध नहीं है|")
                            }
                        }else{
                            _binding?.includeRelieving?.rlRoot?.visibility = View.GONE
                            showMsg("इस ट्रेनिंग आई डी से कोई डाटा उपलब्ध नहीं है|")
                        }
                    } catch (e: Exception) {
                        _binding?.includeRelieving?.rlRoot?.visibility = View.GONE
                        showMsg("सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|")
                    }
                }
            },
            Response.ErrorListener { error ->
                ninjaIndAlert?.dismiss()
                // Timeouts and network errors also hide the card, so a result from an earlier
                // search is not left on screen.
                _binding?.includeRelieving?.rlRoot?.visibility = View.GONE
                showMsg("सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|")
            }
        ) {}
        // Zero retries, so each search makes exactly one attempt bounded by AppController.TIME_OUT.
        stringRequest.retryPolicy = DefaultRetryPolicy(AppController.TIME_OUT,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.instance!!.addToRequestQueue(stringRequest)
    }

    private val onDownloadComplete = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {

            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Only a broadcast whose id equals the last enqueued id shows the toast; older
            // downloads finishing later are ignored.
            if(downloadID == id) {
                Toast.makeText(requireActivity(), "Download Completed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindRelievingCard(relObj: JSONObject) {
        Log.d(TAG,"Data: "+relObj)
        // The card is shown before its fields are filled, and a field whose key is absent keeps
        // the text of the previously shown record.
        _binding?.includeRelieving?.rlRoot?.visibility = View.VISIBLE
        if(relObj.has("training_id")) {
            _binding?.includeRelieving?.tvTrainingId?.setText("Training ID: "+
                    relObj.get("training_id"))
        }
        if(relObj.has("training_name")) {
            _binding?.includeRelieving?.tvTrainingName?.setText( relObj.get("training_name")
                .toString() )
        }
        if(relObj.has("training_start_date")) {
            _binding?.includeRelieving?.tvTrainingDateStart?.setText("Training Start Date: "+
                    relObj.get("training_start_date"))
        }
        if(relObj.has("training_end_date")) {
            _binding?.includeRelieving?.tvTrainingDateEnd?.setText("Training End Date: "+
                    relObj.get("training_end_date"))
        }
        if(relObj.has("total_training_days")) {
            // For example, total_training_days of 10 displays "Training Days: 10 Days".
            _binding?.includeRelieving?.tvTrainingDaysTotal?.setText("Training Days: "+
                    relObj.get("total_training_days")+" Days")
        }
        if(relObj.has("training_description")) {
            _binding?.includeRelieving?.tvTrainingDesc?.text =
                relObj.get("training_description").toString()
        }
        // Cleared first, so a record without file_name leaves the buttons with an empty address
        // instead of the previous letter's.
        pdfFileURL = ""
        if(relObj.has("file_name")) {
            // For example, file_name a.pdf gives URL_PDF followed by a.pdf, appended without
            // encoding.
            pdfFileURL = ApiUtil.URL_PDF+relObj.get("file_name").toString()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops only the view references; the receiver, downloadID and pdfFileURL live until the
        // fragment itself is destroyed.
        _binding = null
    }

   override fun onDestroy() {
        super.onDestroy()
        requireActivity().unregisterReceiver(onDownloadComplete)
    }
    private fun downloadPdf(url: String) {
        // An empty string means no search has bound a file_name yet, or the last record had none.
        if (url.isEmpty()) {
            Toast.makeText(requireActivity(), "इस ट्रेनिंग आई डी का रिलीविंग लेटर उपलब्ध नहीं है|", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(requireActivity(), "फाइल डाउनलोड हो रहा है कृपया डायरेक्टरी में जाके डाउनलोड फोल्डर चेक करें.|", Toast.LENGTH_SHORT).show()
        // The millisecond timestamp gives each download a distinct name, such as
        // reliving_file_<millis>.pdf, so repeated downloads do not collide.
        val fileName = "/reliving_file_${System.currentTimeMillis()}.pdf"
        val file = File(Environment.getExternalStorageDirectory().absolutePath, fileName)
        val downloadManager :DownloadManager? = (requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?)

        // Create a download request
        val uri: Uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setTitle("रिलीविंग लेटर पीडीएफ फाइल")
        request.setDescription("डाउनलोड हो रहा है")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file is saved under the public Downloads directory with that name, and the
        // notification stays after it finishes.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        )
        // Enqueue the download request
        downloadID = downloadManager!!.enqueue(request)

    }
    /**
     * Show Alert Msg
     * @param showMsg
     *
     */
    private fun showMsg(showMsg : String){
        // An answer can come after the fragment has left its activity; there is no screen to alert.
        val builder = AlertDialog.Builder(activity ?: return)
        builder.setMessage(showMsg)
        builder.setTitle("अलर्ट मैसेज")
        builder.setCancelable(false)
        // OK only closes the dialog; setCancelable(false) makes it the only way to dismiss the
        // alert.
        builder.setPositiveButton("OK") { dialog, which ->
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
