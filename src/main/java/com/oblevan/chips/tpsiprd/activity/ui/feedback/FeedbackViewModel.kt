/*
 * Exposes one fixed placeholder string as read-only LiveData, keeping the mutable holder private
 * so observers cannot change it.
 */
package com.oblevan.chips.tpsiprd.activity.ui.feedback

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FeedbackViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text
}
