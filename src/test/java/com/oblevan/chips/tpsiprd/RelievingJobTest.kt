/*
 * Exercises the Relieving tab against a local PortalServer. find() types a training id and clicks
 * find, and the tests wait on the include_relieving card's visibility to know the reply has been
 * applied. The download button enqueues the letter with DownloadManager, whose shadow records each
 * request. broadcastDownloadComplete sends ACTION_DOWNLOAD_COMPLETE and idles, so the receiver has
 * run before toasts are checked. Other tests point M_RELIVING_DETAILS at answering() to feed
 * replies the portal never gives, and check the input and network guards.
 */
package com.oblevan.chips.tpsiprd

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.oblevan.chips.tpsiprd.activity.DashboardActivity
import com.android.volley.RequestQueue
import com.oblevan.chips.tpsiprd.activity.ui.relieving.RelievingPdfActivity
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.util.ApiUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalServer

/** The relieving job: find a training's details, download and view its letter, and the download receivers. */
@RunWith(RobolectricTestRunner::class)
class RelievingJobTest {

    private lateinit var server: PortalServer
    private lateinit var controller: ActivityController<DashboardActivity>
    private lateinit var activity: DashboardActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use looks up the DownloadManager of the current application.
     */
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val noData = "इस ट्रेनिंग आई डी से कोई डाटा उपलब्ध नहीं है|"

    @Before
    fun setUp() {
        server = startPortal()
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.navigation_relieving).performClick()
        idleUntil { activity.findViewById<View>(R.id.b_find) != null }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun findShowsTheCardThenTheLetterDownloadsAndOpens() {
        find("TR2024001")
        // The card is hidden until a find succeeds, so its visibility shows the reply has been
        // applied.
        idleUntil { card().visibility == View.VISIBLE }
        assertEquals("Training ID: TR2024001", text(R.id.tv_training_id))
        assertEquals("Basic Computer Training", text(R.id.tv_training_name))
        assertEquals("Training Start Date: 2024-06-03", text(R.id.tv_training_date_start))
        assertEquals("Training End Date: 2024-06-07", text(R.id.tv_training_date_end))
        assertEquals("Training Days: 5 Days", text(R.id.tv_training_days_total))
        assertEquals("Computer basics, typing and office software.", text(R.id.tv_training_desc))

        // The letter's URL is ApiUtil.URL_PDF followed by relieving/, the training id and .pdf.
        val pdfUrl = ApiUtil.URL_PDF + "relieving/TR2024001.pdf"
        activity.findViewById<View>(R.id.b_download).performClick()
        // The toast is checked right after the click, so it appears when the download is enqueued,
        // not when it finishes.
        assertEquals("फाइल डाउनलोड हो रहा है कृपया डायरेक्टरी में जाके डाउनलोड फोल्डर चेक करें.|", ShadowToast.getTextOfLatestToast())
        // The shadow numbers downloads from 0 in enqueue order, so the latest request has id
        // requestCount - 1.
        val id = shadowOf(downloads).requestCount - 1L
        val request = shadowOf(downloads).getRequest(id)
        assertEquals(Uri.parse(pdfUrl), shadowOf(request).uri)

        // A completion broadcast for any other id must not toast completion.
        broadcastDownloadComplete(id + 1)
        assertFalse(ShadowToast.showedToast("Download Completed"))
        // The status is set to successful only now, so the receiver is expected to look up the
        // given id's status before it toasts.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        broadcastDownloadComplete(id)
        assertTrue(ShadowToast.showedToast("Download Completed"))
        // A successful download shows two toasts, one in English and one in Hindi.
        assertTrue(ShadowToast.showedToast("डाउनलोड कंप्लीट हो गया, धन्यवाद|"))

        activity.findViewById<View>(R.id.b_view).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(pdfUrl, open.getStringExtra("PDF_URL"))
        val viewer = Robolectric.buildActivity(RelievingPdfActivity::class.java, open).setup().get()
        // The viewer loads the PDF through a Google Drive viewer URL with embedded=true, with the
        // PDF URL appended as it is.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=$pdfUrl",
            shadowOf(viewer.findViewById<WebView>(R.id.wv_pdf)).lastLoadedUrl)
    }

    @Test
    fun noRecordHidesTheCardAndAlerts() {
        find("TR2024002")
        idleUntil { card().visibility == View.VISIBLE }
        find("TR-NONE")
        // A card already shown by a good find has to hide again when a later find has no record,
        // and the no-data alert appears.
        idleUntil { card().visibility == View.GONE }
        assertEquals(noData, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun anAnswerWithoutRecordsHidesTheCardAndAlerts() {
        find("TR2024001")
        idleUntil { card().visibility == View.VISIBLE }
        // A success status without the "0" array of records counts as no answer: the card hides
        // and the server-error alert shows.
        answering("""{"status":200,"message":"Success"}""") { url ->
            ApiUtil.M_RELIVING_DETAILS = url
            find("TR2024001")
            idleUntil { card().visibility == View.GONE }
        }
        assertEquals("सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun aRecordWithoutALetterDownloadsNone() {
        find("TR2024001")
        idleUntil { card().visibility == View.VISIBLE }
        // A record holding only training_id is enough to show the card, but a download then toasts
        // that no letter exists and enqueues nothing.
        answering("""{"status":200,"message":"Success","0":[{"training_id":"TR2024003"}]}""") { url ->
            ApiUtil.M_RELIVING_DETAILS = url
            find("TR2024003")
            // This waits on the id text, not on visibility, because the card is still visible from
            // the first find.
            idleUntil { text(R.id.tv_training_id) == "Training ID: TR2024003" }
        }
        activity.findViewById<View>(R.id.b_download).performClick()
        assertEquals("इस ट्रेनिंग आई डी का रिलीविंग लेटर उपलब्ध नहीं है|", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    @Test
    fun anAnswerThatComesAfterTheScreenIsRebuiltIsDropped() {
        val queue = AppController.instance!!.requestQueue
        var finished = false
        // Once set, the flag stays true; the test only waits for Volley to report the request
        // finished after recreate(), so any crash while handling the late reply would fail it.
        queue.addRequestEventListener { _, event -> finished = finished || event == RequestQueue.RequestEvent.REQUEST_FINISHED }
        queue.stop()
        find("TR-NONE")
        controller.recreate()
        queue.start()
        idleUntil { finished }
    }

    @Test
    fun nothingIsAskedWithoutTrainingIdOrNetwork() {
        // Input of spaces only counts as empty and sets the field error.
        find("  ")
        assertEquals("ट्रेनिंग आईडी भरें", activity.findViewById<EditText>(R.id.et_training_id).error)

        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        find("TR2024001")
        assertEquals("आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें|", ShadowToast.getTextOfLatestToast())
        // Idling lets any posted work run before the card is checked; it stays hidden because no
        // request was made.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, card().visibility)
    }

    @Test
    fun downloadReceiverToastsAFailedDownload() {
        // The request is enqueued directly, not through the screen, so the receiver is tested
        // alone with a failed status.
        val request = DownloadManager.Request(Uri.parse(ApiUtil.URL_PDF + "relieving/TR2024002.pdf"))
        shadowOf(request).status = DownloadManager.STATUS_FAILED
        broadcastDownloadComplete(downloads.enqueue(request))
        assertTrue(ShadowToast.showedToast("डाउनलोड फेल हो गया है|"))
        assertFalse(ShadowToast.showedToast("डाउनलोड कंप्लीट हो गया, धन्यवाद|"))
    }

    private fun broadcastDownloadComplete(id: Long) {
        // The id travels in EXTRA_DOWNLOAD_ID, where DownloadManager's own broadcast carries it.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(trainingId: String) {
        activity.findViewById<EditText>(R.id.et_training_id).setText(trainingId)
        activity.findViewById<View>(R.id.b_find).performClick()
    }

    private fun card() = activity.findViewById<View>(R.id.include_relieving)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
}
