/*
 * Opens a file in whatever app views its type. It gets a content URI from FileProvider, guesses
 * the MIME type from the lower-cased extension, and starts a chooser for ACTION_VIEW with read
 * permission granted. A null activity does nothing, and a null file throws FileNotFoundException.
 */
package com.valnoren.fastattendance.shared

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * Opens a file with an app that views its type, sharing it through the app's FileProvider.
 */
object FileOpen {

    fun openFile(activity: Activity?, file: File?) {
        val context = activity ?: return
        if (file == null) throw FileNotFoundException("No file to open")
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".my.package.name.provider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, type)
        // Without this grant, the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is titled with the file name.
        context.startActivity(Intent.createChooser(intent, file.name))
    }
}
