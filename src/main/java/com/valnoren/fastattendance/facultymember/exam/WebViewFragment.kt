/*
 * Loads url into a WebView with JavaScript enabled. url must be set before the view is set up; a
 * null url leaves the page blank.
 */
package com.valnoren.fastattendance.facultymember.exam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment

/**
 * Shows the page at url.
 */
class WebViewFragment : BaseFragment() {

    var url: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_web_view, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links opening inside this WebView rather than handing them
        // to another app.
        webView.webViewClient = WebViewClient()
        url?.let { webView.loadUrl(it) }
    }
}
