/*
 * Shows a static contact screen whose only behavior is a back button that pops this fragment off
 * the navigation stack.
 */
package com.valnoren.fastattendance.shared.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.shared.BaseFragment

class ContactUsFragment: BaseFragment() {
		override fun onCreateView(
				inflater: LayoutInflater, container: ViewGroup?,
				savedInstanceState: Bundle?
		): View? {
				// Inflate the layout for this fragment
				return inflateRootView(R.layout.fragment_contact_us, inflater, container, savedInstanceState)
		}

		override fun setUpUI() {
				// Uses view!!, so this must run after onCreateView has returned the root view; a
				// missing button or a null fragmentNavigation makes the tap do nothing.
				view!!.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener(object : View.OnClickListener {
						override fun onClick(clickedView: View?) {
								fragmentNavigation?.popFragment()
						}
				})
		}
}
