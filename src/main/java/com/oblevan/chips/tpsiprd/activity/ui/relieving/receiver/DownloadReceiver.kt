/*
 * Listens for DownloadManager completion broadcasts and shows a short toast with the result.
 * onReceive accepts only ACTION_DOWNLOAD_COMPLETE with a non-null context.
 * handleDownloadCompletion then looks up that download's row by id, and its status picks which
 * toast helper runs.
 */
package com.oblevan.chips.tpsiprd.activity.ui.relieving.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.widget.Toast

class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            // A missing id extra falls back to -1, which is still passed on as the query filter.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if(context != null){
                handleDownloadCompletion(context, downloadId)
            }

        }
    }

    private fun handleDownloadCompletion(context: Context, downloadId: Long) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor: Cursor = manager.query(query)

        // Only the first row is read, because the query filters on a single id; an empty cursor
        // shows no toast.
        if (cursor.moveToFirst()) {
            val status: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // Only successful and failed statuses lead to a toast; pending, running or paused
            // downloads pass without any feedback.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    val localUri: String =
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    handleDownloadedFile(context, localUri)
                }
                DownloadManager.STATUS_FAILED -> {
                    handleDownloadFailed(context)
                }
            }
        }
        // The cursor is closed after every branch, including when no row matched.
        cursor.close()
    }

    private fun handleDownloadFailed(context: Context) {
        val message = "डाउनलोड फेल हो गया है|"
        // Update UI to show download failure
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun handleDownloadedFile(context: Context, filePath: String) {
        val message = "डाउनलोड कंप्लीट हो गया, धन्यवाद|"
        // The local URI read from the cursor arrives as filePath, but only a fixed completion
        // message is shown.
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()

    }
}
