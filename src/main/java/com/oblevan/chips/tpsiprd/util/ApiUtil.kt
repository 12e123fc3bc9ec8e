/*
 * Endpoint strings are built once, when the companion initializes, by appending paths to
 * URL_TOKEN; reassigning URL_TOKEN later leaves them unchanged.
 */
package com.oblevan.chips.tpsiprd.util

class ApiUtil {
    companion object {
        var URL_TOKEN = "https://training-portal.example/api/api/"
        var URL_PDF = "https://training-portal.example/"

        var M_ATTENDANCE_DETAILS = URL_TOKEN + "attendence_details"
        var M_ATTENDANCE_DETAILS_1ST_SHIFT = URL_TOKEN + "attendence_first_details"
        var M_ATTENDANCE_DETAILS_2ND_SHIFT = URL_TOKEN + "attendence_second_details"
        /**
         * Ends in an open query key, so callers append the training id.
         */
        var M_RELIVING_DETAILS = URL_TOKEN + "reliving_details?training_id="
        var M_FEEDBACK_DETAILS = URL_TOKEN + "feedback_details"

    }

}
