/*
 * Exposes one fixed placeholder string as read-only LiveData; only the private mutable holder can
 * change it.
 */
package com.oblevan.chips.tpsiprd.activity.ui.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class AttndHistoryViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is dashboard Fragment"
    }
    val text: LiveData<String> = _text
}
