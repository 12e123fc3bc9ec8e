/*
 * Shows a PDF inside a WebView by loading Google Drive's embedded viewer page with the document
 * address appended as its url parameter. The address arrives in the PDF_URL extra set by
 * RelievingFragment.
 */
package com.oblevan.chips.tpsiprd.activity.ui.relieving

import android.os.Bundle
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import com.oblevan.chips.tpsiprd.databinding.ActivityRelievingPdfBinding

class RelievingPdfActivity : AppCompatActivity() {
    private val pdfViewerURL = "https://drive.google.com/viewerng/viewer?embedded=true&url="
    private lateinit var _binding: ActivityRelievingPdfBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = ActivityRelievingPdfBinding.inflate(layoutInflater)
        setContentView(_binding.root)
        supportActionBar!!.hide()
        initViews()
    }

    private fun initViews() {
        val pdfURL = intent.extras?.getString("PDF_URL")

        // The viewer is a web page, so the WebView is configured with JavaScript and zoom before
        // it loads.
        _binding.wvPdf.settings.javaScriptEnabled = true
        _binding.wvPdf.settings.setPluginState(WebSettings.PluginState.ON)
        _binding.wvPdf.settings.setSupportZoom(true)
        // The PDF address follows url= exactly as it was received, with no encoding added.
        val fileURL = pdfViewerURL+pdfURL
        _binding.wvPdf.loadUrl(fileURL)

    }


}
