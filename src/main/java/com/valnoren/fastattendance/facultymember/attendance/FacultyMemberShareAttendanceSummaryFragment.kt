/*
 * Builds an attendance table for one course from the fragment's two public properties. It shows
 * the table as HTML in a WebView and lets the user share it as an HTML or CSV file. The list must
 * be set before setUpUI runs, because generateHtml dereferences it with !!. Both generators
 * compute the same per-student mark from the course's attendanceMark and absentMark. Each share
 * button writes its text to a cache file, turns it into a content URI through FileProvider and
 * passes it to a share chooser.
 */
package com.valnoren.fastattendance.facultymember.attendance

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.AttendanceSummaryViewModel
import io.swagger.client.model.FacultyMemberCourseViewModel

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class FacultyMemberShareAttendanceSummaryFragment : BaseFragment() {

    /**
     * One table row per student, in list order. It must be non-null whenever either generator
     * runs, or they throw.
     */
    var attendanceSummary: List<AttendanceSummaryViewModel>? = null
    /**
     * Supplies the title, the creation date and the mark settings. When null, both marks default
     * to 0.0, so every mark is 0, and the title and date print as "null".
     */
    var course: FacultyMemberCourseViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_share_attendance_summary, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val backButton: ImageView? = view?.findViewById(R.id.backBarButton)
        backButton?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        val csvButton: Button? = view?.findViewById(R.id.csvButton)
        csvButton?.setOnClickListener {
            // The file name is fixed, so each CSV export overwrites the previous one in the cache
            // directory.
            val file = File(context!!.cacheDir, "summary.csv")
            val fOut = OutputStreamWriter(FileOutputStream(file),
                    StandardCharsets.UTF_8)
            fOut.append(generateCsv())
            fOut.flush()
            fOut.close()
            val intent = Intent(Intent.ACTION_SEND)
            // getUriForFile throws IllegalArgumentException unless this authority matches a
            // declared provider whose paths include the cache file.
            val uri = FileProvider.getUriForFile(context!!.applicationContext
                    , context!!.applicationContext.getPackageName() + ".my.package.name.provider", file)
            intent.setType("text/plain")
            // Lets the receiving app read the content URI for this share without needing any
            // storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            val intentShare = Intent.createChooser(intent, getString(R.string.share))
            startActivity(intentShare)
        }

        val htmlButton: Button? = view?.findViewById(R.id.htmlButton)
        htmlButton?.setOnClickListener {
            val file = File(context!!.cacheDir, "summary.html")
            val fOut = OutputStreamWriter(FileOutputStream(file),
                    StandardCharsets.UTF_8)
            fOut.append(generateHtml())
            fOut.flush()
            fOut.close()
            val intent = Intent(Intent.ACTION_SEND)
            val uri = FileProvider.getUriForFile(context!!.applicationContext
                    , context!!.applicationContext.getPackageName() + ".my.package.name.provider", file)
            // Same steps as the CSV export, but with a separate file name and MIME type, so the
            // two exports don't overwrite each other.
            intent.setType("text/html")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            val intentShare = Intent.createChooser(intent, getString(R.string.share))
            startActivity(intentShare)
        }
        // The preview is built once here, so later changes to the properties don't show until
        // setUpUI runs again.
        val summaryHTML = generateHtml()
        this.view!!.findViewById<WebView>(R.id.webView).webViewClient = WebViewClient();
        this.view!!.findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true);
        // The HTML is passed as a string rather than a file, and "UTF-8" tells the WebView how to
        // decode it.
        this.view!!.findViewById<WebView>(R.id.webView).loadDataWithBaseURL("", summaryHTML, "text/html", "UTF-8", "");

    }

    fun generateHtml(): String {
        val bodyStringBuilder = StringBuilder("")
        // The header order must match the order of the arguments in the row format below.
        bodyStringBuilder.append("<tr><th>Serial#</th><th>Id</th><th>Name</th><th>Present</th><th>Absent</th><th>Excuse</th><th>Late</th><th>Left Early</th><th>L & LE</th><th>Mark</th></tr>")
        val fullMark = course?.attendanceMark ?: 0.0
        val absentMark = course?.absentMark ?: 0.0
        // Serial numbers start at 1 and are post-incremented inside the format call.
        var currentRow = 1
        for (summary in attendanceSummary!!) {
            // Each absence deducts absentMark from the full attendance mark
            var mark: Double = (summary.totalAbsent ?: 0).toDouble()
            // Example: attendanceMark 10, absentMark 0.5 and 3 absences give 10 - 3 * 0.5 = 8.5.
            // The mark never goes below zero, as on the summary screen.
            mark = Math.max(fullMark - mark * absentMark, 0.0)
            // The id and name are HTML-escaped so that characters like < or & can't break the
            // markup. Null counts print as "null", and %f prints six decimals, for example
            // 8.500000.
            val currentRowString = String.format("<tr><td>%d</td><td>%s</td><td>%s</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td><td>%f</td></tr>",
                    currentRow++, summary.studentUniversityId?.let { TextUtils.htmlEncode(it) }, summary.studentName?.let { TextUtils.htmlEncode(it) }, summary.totalPresent, summary.totalAbsent, summary.totalExecuse, summary.totalLate, summary.totalLeftEarly, summary.totalLateAndLeftEarly, mark)
            bodyStringBuilder.append(currentRowString);
        }
        // "100%" is passed as an argument because a bare % in the format string would be read as a
        // conversion specifier. The created date uses the yyyy-MM-dd pattern.
        val html = String.format("<!DOCTYPE html>\n" +
                "<html>\n" +
                "<meta charset=\"UTF-8\" /><head>\n" +
                "<style>\n" +
                "table {\n" +
                "font-family: arial, sans-serif;\n" +
                "border-collapse: collapse;\n" +
                "width: %s;\n" +
                "}\n" +
                "\n" +
                "td, th {\n" +
                "border: 1px solid #dddddd;\n" +
                "text-align: left;\n" +
                "padding: 8px;\n" +
                "}\n" +
                "\n" +
                "tr:nth-child(even) {\n" +
                "background-color: #dddddd;\n" +
                "}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body>\n" +
                "\n" +
                "\n" +
                "<h1>Attendance Summary</h1>\n" +
                "<h3>Course: %s </h3>\n" +
                "<h3>Created Date: %s </h3>\n" +
                "\n" +
                "<table>\n" +
                "%s \n" +
                "</table>\n" +
                "\n" +
                "</body>\n" +
                "</html>\n", "100%", course?.title?.let { TextUtils.htmlEncode(it) }, course?.createdAt?.toString("yyyy-MM-dd"), bodyStringBuilder.toString())

        return html
    }

    /**
     * Produces the same columns as generateHtml, one line per student, with each field separated
     * by " , ".
     */
    fun generateCsv(): String {
        val bodyStringBuilder = StringBuilder("")
        // The header is written without escaping, and its column order must match the row format
        // below.
        bodyStringBuilder.append("Serial# , Id , Name , Present , Absent , Excuse , Late , Left Early , L & LE , Mark")
        bodyStringBuilder.append("\n")
        val fullMark = course?.attendanceMark ?: 0.0
        val absentMark = course?.absentMark ?: 0.0
        var currentRow = 1
        for (summary in attendanceSummary!!) {
            var mark: Double = (summary.totalAbsent ?: 0).toDouble()
            // For example, with attendanceMark 10, absentMark 0.5 and 25 absences, 10 - 12.5 =
            // -2.5, which is clamped to 0.0.
            mark = Math.max(fullMark - mark * absentMark, 0.0)
            // Fields are written as they are, with no quoting or escaping. String.format uses the
            // default locale, so the decimal separator of %f follows the device locale.
            val currentRowString = String.format("%d , %s , %s , %d , %d , %d , %d , %d , %d , %f",
                    currentRow++, summary.studentUniversityId, summary.studentName, summary.totalPresent, summary.totalAbsent, summary.totalExecuse, summary.totalLate, summary.totalLeftEarly, summary.totalLateAndLeftEarly, mark)
            bodyStringBuilder.append(currentRowString)
            bodyStringBuilder.append("\n")

        }

        // Every row, the last one included, ends with "\n".
        return bodyStringBuilder.toString()
    }


}
