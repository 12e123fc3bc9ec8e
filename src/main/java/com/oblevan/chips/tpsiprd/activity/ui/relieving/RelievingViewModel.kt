/*
 * Holds no state; RelievingFragment obtains it through ViewModelProvider, scoped to itself.
 */
package com.oblevan.chips.tpsiprd.activity.ui.relieving

import androidx.lifecycle.ViewModel

class RelievingViewModel : ViewModel() {
}
