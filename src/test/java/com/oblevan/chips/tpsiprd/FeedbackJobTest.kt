/*
 * Submits the Feedback tab's form to a local PortalServer and checks both what was posted and what
 * the form shows afterwards. setUp builds the dashboard, taps the feedback tab and idles until
 * include_l1 exists, so every test starts on a loaded form. fill() gives the six radio questions
 * one choice index and the seven text questions "answer 7" to "answer 13". submit() clicks, waits
 * for the given toast and then resets the toasts, so a later wait sees only new ones.
 */
package com.oblevan.chips.tpsiprd

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.oblevan.chips.tpsiprd.activity.DashboardActivity
import com.oblevan.chips.tpsiprd.app.AppController
import com.oblevan.chips.tpsiprd.util.ApiUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalServer

/** The feedback job: the Feedback tab posts the trainee's answers. */
@RunWith(RobolectricTestRunner::class)
class FeedbackJobTest {

    private lateinit var server: PortalServer
    /**
     * Kept so that a test can recreate the activity.
     */
    private lateinit var controller: ActivityController<DashboardActivity>
    private lateinit var activity: DashboardActivity
    /**
     * Questions 1 to 6 are radio groups and 7 to 13 are text fields, and the lists keep question
     * order, which the posted indexes rely on.
     */
    private val groups = listOf(R.id.rg_q1, R.id.rg_q2, R.id.rg_q3, R.id.rg_q4, R.id.rg_q5, R.id.rg_q6)
    private val texts = listOf(R.id.et_q7, R.id.et_q8, R.id.et_q9, R.id.et_q10, R.id.et_q11, R.id.et_q12, R.id.et_q13)

    @Before
    fun setUp() {
        server = startPortal()
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.navigation_feedback).performClick()
        idleUntil { activity.findViewById<View>(R.id.include_l1) != null }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun submitSendsEveryAnswerAndClearsTheForm() {
        fill("TR2024001", choice = 0)
        submit("Feedback submitted, thank you")

        val sent = server.feedbacks.single()
        assertEquals("TR2024001", sent["training_id"])
        assertEquals("TRN-7", sent["trainee_id"])
        assertEquals("device-42", sent["device_id"])
        // Answers are posted as indexed arrays: question q sits at index q-1, and que_id holds its
        // number as text.
        for (q in 1..13) assertEquals("$q", sent["que_id[${q - 1}]"])
        // Choice index 0 in every group is expected to post "Excellent".
        for (q in 1..6) assertEquals("Excellent", sent["answer[${q - 1}]"])
        for (q in 7..13) assertEquals("answer $q", sent["answer[${q - 1}]"])

        // Joining every field into one string checks that all entries, both ids included, are
        // empty after a success.
        assertEquals("", field(R.id.et_trainee_id) + field(R.id.et_training_id) + texts.joinToString("") { field(it) })
        // RadioGroup reports -1 when no button is checked.
        assertTrue(groups.all { activity.findViewById<RadioGroup>(it).checkedRadioButtonId == -1 })

        activity.findViewById<EditText>(R.id.et_training_id).setText("TR2024002")
        // Child 2 posts "Average"; the other groups were cleared, so question 2 is expected as an
        // empty string rather than left out.
        activity.findViewById<RadioGroup>(R.id.rg_q1).getChildAt(2).performClick()
        submit("Feedback submitted, thank you")
        assertEquals("Average", server.feedbacks[1]["answer[0]"])
        assertEquals("", server.feedbacks[1]["answer[1]"])
    }

    @Test
    fun unknownTrainingToastsTheMessageAndKeepsTheEntries() {
        fill("TR-NONE", choice = 1)
        // A refused training id toasts the server's message and leaves every entry in place for
        // another try.
        submit("Training ID TR-NONE is not found")
        assertTrue(server.feedbacks.isEmpty())
        assertEquals("TR-NONE", field(R.id.et_training_id))
        assertEquals("answer 13", field(R.id.et_q13))
        assertTrue(groups.all { activity.findViewById<RadioGroup>(it).checkedRadioButtonId != -1 })
    }

    @Test
    fun aGarbledAnswerIsToastedAndTheEntriesStay() {
        fill("TR2024001", choice = 0)
        answering("<html>Service Unavailable</html>") { url ->
            ApiUtil.M_FEEDBACK_DETAILS = url
            // A 200 reply with an HTML body gives the Hindi server-error toast, and the form is
            // not cleared.
            submit("सर्वर से जवाब नहीं मिला, कृपया दोबारा कोशिश करें|")
        }
        assertEquals("TR2024001", field(R.id.et_training_id))
    }

    @Test
    fun feedbackSentWhileTheScreenIsRebuiltIsStillSavedAndToasted() {
        val queue = AppController.instance!!.requestQueue
        fill("TR2024001", choice = 0)
        // Stopping the shared Volley queue holds the request so that recreate() runs before any
        // reply arrives.
        queue.stop()
        activity.findViewById<View>(R.id.b_submit).performClick()
        controller.recreate()
        queue.start()
        // After the queue restarts, the reply arrives once the activity has been rebuilt; the
        // toast and the single stored feedback show it was still handled.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Feedback submitted, thank you" }
        assertEquals("device-42", server.feedbacks.single()["device_id"])
    }

    @Test
    fun nothingIsSentWithoutTrainingIdOrNetwork() {
        fill("", choice = 0)
        activity.findViewById<View>(R.id.b_submit).performClick()
        assertEquals("ट्रेनिंग आईडी भरें", activity.findViewById<EditText>(R.id.et_training_id).error)

        activity.findViewById<EditText>(R.id.et_training_id).setText("TR2024001")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.b_submit).performClick()
        assertEquals("आप इंटरनेट से कनेक्टेड नहीं हैं, कृपया मोबाइल को इंटरनेट से कनेक्ट करें|", ShadowToast.getTextOfLatestToast())
        // Offline, no dialog is shown, so no progress indicator was opened for the refused submit.
        assertNull(ShadowDialog.getLatestDialog())
    }

    private fun fill(trainingId: String, choice: Int) {
        activity.findViewById<EditText>(R.id.et_trainee_id).setText("TRN-7")
        activity.findViewById<EditText>(R.id.et_training_id).setText(trainingId)
        // Choices are made by clicking a child button, so the group's check handling runs the same
        // way a tap runs it.
        for (group in groups) activity.findViewById<RadioGroup>(group).getChildAt(choice).performClick()
        texts.forEachIndexed { i, id -> activity.findViewById<EditText>(id).setText("answer ${i + 7}") }
    }

    private fun submit(expectedToast: String) {
        activity.findViewById<View>(R.id.b_submit).performClick()
        // Fails once idleUntil's ten-second limit passes without the expected toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == expectedToast }
        ShadowToast.reset()
    }

    private fun field(id: Int) = activity.findViewById<EditText>(id).text.toString()
}
