/*
 * Lets the user change their account email. setUpUI wires the back button and the update button,
 * then loads the current profile to fill in the field. On update, the text is checked to be
 * non-empty and put into a ChangeEmailInputModel. A progress indicator is shown while
 * AuthUserManager.updateEmail runs. Its callback dismisses the indicator and shows either a
 * success message or the error. Each async callback returns early when the fragment has no
 * context, so no view is touched after the screen is gone.
 */
package com.valnoren.fastattendance.student.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.model.ChangeEmailInputModel

class ChangeEmailFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
                R.layout.fragment_change_email,
                inflater, container, savedInstanceState)
    }

    override fun setUpUI() {

        requireView().findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        requireView().findViewById<Button>(R.id.updateButton)?.setOnClickListener {
            // Validate
            val emailText = requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString()
            // Only an empty field is rejected here. Whitespace-only text passes to the server.
            if (emailText == null || emailText.isEmpty()) {
                val error = getString(R.string.emailUserEmpty)
                showProgressHudErrorWithStatus(error)
                return@setOnClickListener
            }

            // Create Model
            val inputModel = ChangeEmailInputModel()
            inputModel.email = requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString()

            // Send Server Request
            val loader = getString(R.string.updating)
            showProgressHudWithStatus(loader)
            val manager = AuthUserManager.getInstance(context!!.applicationContext)
            manager.updateEmail(inputModel, {error ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@updateEmail
                // A null error means success, and any other value is the message shown to the
                // user.
                if (error == null) {
                    // Success
                    val success = getString(R.string.updatedSuccessfully)
                    showProgressHudSuccessWithStatus(success)
                    return@updateEmail
                }

                showProgressHudErrorWithStatus(error)
            })
        }

        // The profile load runs each time setUpUI runs. If it answers after the user has started
        // typing, setText overwrites what they typed.
        val manager = AuthUserManager.getInstance(context!!.applicationContext)
        manager.loadCurrentUserProfile { error ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCurrentUserProfile
            rootView!!.findViewById<EditText>(R.id.emailEditText)?.setText(manager.currentUser?.email)
        }

    }

}
