/*
 * Plays a help playlist in an embedded WebView, picking one of four fixed addresses from the
 * signed-in user's type and the saved language. setUpUI wires the back button, sets url, enables
 * JavaScript, shows a progress HUD, installs a client that dismisses the HUD on finish or error,
 * and only then loads url, so the first page's callbacks reach that client.
 */
package com.valnoren.fastattendance.shared.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.paperdb.Paper
import io.swagger.client.model.CurrentUserViewModel

class YoutubeFragment: BaseFragment() {

		var url = ""
		override fun onCreateView(
				inflater: LayoutInflater, container: ViewGroup?,
				savedInstanceState: Bundle?
		): View? {
				// Inflate the layout for this fragment
				return inflateRootView(R.layout.fragment_youtube, inflater, container, savedInstanceState)
		}

		override fun setUpUI() {
				view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
						override fun onClick(clickedView: View?) {
								fragmentNavigation?.popFragment()
						}
				})


				// Defaults to "en" when nothing is saved, so an unset setting picks the English
				// playlist.
				val currentLanguage = Paper.book("settings").read("currentLanguage", "en")

				val currentUser = AuthUserManager.getInstance(context!!.applicationContext).currentUser
				// A null user, or any type other than FACULTYMEMBER, takes the else branch; any
				// language other than exactly "en" picks the second address of the pair.
				if (currentUser?.userType == CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER){
						if (currentLanguage == "en") {
								url = "https://www.youtube.com/watch?v=LfR6vpt8mB4&list=PLG_G-L4d8qxzxoLCBeuIpLXqc4YCWraaY"
						}else {
								url = "https://www.youtube.com/watch?v=gcMKiUvAIC8&list=PLG_G-L4d8qxxVYBvw2rWN9HU55ugqHRKt"
						}
				}else {
						if (currentLanguage == "en") {
								url = "https://www.youtube.com/watch?v=ElfcdXGNGkM&list=PLG_G-L4d8qxwtICXbEL_ugin1s6v2Nwfl"
						}else {
								url = "https://www.youtube.com/watch?v=jTchz_7r6CA&list=PLG_G-L4d8qxzjMcipCvK3x_9UiM2R7H7p"
						}
				}

				view!!.findViewById<WebView>(R.id.webView)?.settings?.let { it.javaScriptEnabled = true}
				view!!.findViewById<WebView>(R.id.webView)?.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

				showProgressHudWithStatus(getString(R.string.pleaseWait))

				view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
						// Loads each followed link in this same WebView and returns true to mark
						// it handled.
						override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
								view.loadUrl(url)
								return true
						}

						override fun onPageFinished(view: WebView, url: String) {
								dismissProgressHud()
						}

						// Dismissing first lets the error status replace the waiting HUD.
						override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
								dismissProgressHud()

								showProgressHudErrorWithStatus(description)
						}
				}

				view!!.findViewById<WebView>(R.id.webView).loadUrl(url)
		}


}
