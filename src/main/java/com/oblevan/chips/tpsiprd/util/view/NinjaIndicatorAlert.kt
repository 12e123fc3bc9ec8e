/*
 * Wraps a Dialog showing the progress-indicator layout on a transparent window with the caller's
 * text in tv_title. init must run first: show, setCancelable, setTitle and dismiss dereference
 * mDialog with !! and throw NullPointerException before it exists.
 */
package com.oblevan.chips.tpsiprd.util.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.oblevan.chips.tpsiprd.R
import com.oblevan.chips.tpsiprd.listener.NinjaButtonListener

class NinjaIndicatorAlert(private val mContext: Context) {
    private var mDialog: Dialog? = null
    private var mListener: NinjaButtonListener? = null


    fun init(title: String?) {
        mDialog = Dialog(mContext)
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog!!.setContentView(R.layout.layout_progress_indicator)
        mDialog!!.setTitle("Alert")
        mDialog!!.findViewById<TextView>(R.id.tv_title).text = title
    }

    fun show() {
        mDialog!!.show()
    }

    fun setCancelable(isCancelable: Boolean) {
        mDialog!!.setCancelable(isCancelable)
    }

    /**
     * Changes the Dialog's own title, not the tv_title text that init filled.
     */
    fun setTitle(msg: String) {
        mDialog!!.setTitle(msg)
    }

    fun dismiss() {
        mDialog!!.dismiss()
    }

    fun setButtonListener(mListener: NinjaButtonListener?) {
        this.mListener = mListener
    }
}
