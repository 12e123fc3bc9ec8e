/*
 * Produces current-time strings and reformats timestamps, creating a new SimpleDateFormat with the
 * default locale and time zone on every read or call rather than sharing one instance.
 */
package com.oblevan.chips.tpsiprd.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class NinjaDateUtil {
    companion object {
        /**
         * A getter, so each read formats the clock anew instead of returning a cached value.
         */
        val curDateTime: String
            get() {
                val date = Date().time
                return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
            }

        val curTimeStr: String
            get() {
                val date = Date().time
                return SimpleDateFormat("HH:mm:ss").format(date)
            }

        /**
         * Parses 24-hour input and rewrites it with a full month name and 12-hour clock, e.g. time
         * 14:07:09 becomes 02:07:09 PM.
         */
        fun changeDateFormat(dateStr: String?): String {
            var outputFormatDateTime = ""
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val outputFormat = SimpleDateFormat("dd MMMM yyyy hh:mm:ss a")
                val date = inputFormat.parse(dateStr)
                outputFormatDateTime = outputFormat.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return outputFormatDateTime
        }

        val curDateStr: String
            get() {
                val date = Date().time
                return SimpleDateFormat("yyyy-MM-dd").format(date)
            }

    }
}
