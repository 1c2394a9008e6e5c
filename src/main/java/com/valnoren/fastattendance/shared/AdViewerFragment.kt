/*
 * Shows an HTML string in a WebView with JavaScript enabled, after putting the signed-in user's
 * access token in place of the {AccessToken} placeholder. The caller sets htmlString before the
 * view is created. setUpUI then calls prepareHtml before loading the page, and the back button
 * pops the fragment.
 */
package com.valnoren.fastattendance.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager

class AdViewerFragment : BaseFragment() {

    /**
     * Must be set before setUpUI runs; a null value stays null through prepareHtml.
     */
    var htmlString: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_ad_viewer, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        val backBarButton = requireView().findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener { fragmentNavigation?.popFragment() }
        val webSettings = requireView().findViewById<WebView>(R.id.webView)?.settings
        webSettings?.javaScriptEnabled = true
        prepareHtml()
        requireView().findViewById<WebView>(R.id.webView)?.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "")
    }

    fun prepareHtml() {
        val context = context!!.applicationContext
        val accessToken = AuthUserManager.getInstance(context).authUser?.accessToken ?: ""
        // Every occurrence is replaced; with no signed-in user the placeholder becomes an empty
        // string.
        htmlString = htmlString?.replace("{AccessToken}", accessToken)
    }
}
