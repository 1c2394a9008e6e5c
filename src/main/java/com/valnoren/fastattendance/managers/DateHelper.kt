/*
 * Prepares two private formatters when the single instance is created. One is a date-only format
 * fixed to UTC. The other is a date-time format whose time-zone pattern depends on the platform
 * and its version.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import io.paperdb.Paper
import io.swagger.client.ApiClient
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DateHelper private constructor(context: Context){
    companion object : SingletonHolder<DateHelper,Context>(::DateHelper)

    private var dateFormat: DateFormat? = null
    private var datetimeFormat: DateFormat? = null
    var mContext:Context? = null

    init {
        mContext = context
        val currentLanguage = Paper.book().read<String>("currentLanguage", "en")
        // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is. UTC pins the day
        // boundary, so a date reads the same in every time zone.
        this.dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        this.dateFormat!!.timeZone = TimeZone.getTimeZone("UTC")
        this.initDatetimeFormat()
    }

    // Uses a zone-aware pattern where the platform supports it, otherwise a fixed UTC pattern
    private fun initDatetimeFormat() {
        var formatWithTimeZone:String? = null
        if (ApiClient.IS_ANDROID) {
            // On Android below SDK 18, formatWithTimeZone stays null, so the literal-Z UTC pattern
            // below is used.
            if (ApiClient.ANDROID_SDK_VERSION >= 18) {
                formatWithTimeZone = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
            }
        } else if (ApiClient.JAVA_VERSION >= 1.7) {
            formatWithTimeZone = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        }
        if (formatWithTimeZone != null) {
            this.datetimeFormat = SimpleDateFormat(formatWithTimeZone)
        } else {
            // The pattern writes a literal Z rather than a real offset, so the zone is set to UTC
            // to make that suffix true.
            this.datetimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            this.datetimeFormat!!.timeZone = TimeZone.getTimeZone("UTC")
        }

    }
}
