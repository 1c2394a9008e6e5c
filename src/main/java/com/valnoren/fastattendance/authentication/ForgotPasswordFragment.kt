/*
 * Drives a two-step password reset. The send-code button posts the typed email to request a code.
 * The save button posts the code, the same email and the new password. Both requests go through
 * AuthUserManager, show a progress display first and dismiss it in a callback that gets null on
 * success or an error message.
 */
package com.valnoren.fastattendance.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment
import io.swagger.client.model.ForgotPasswordViewModel
import io.swagger.client.model.ResetPasswordBindingModel

class ForgotPasswordFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_forgot_password, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        (requireView().findViewById(R.id.sendCodeButton) as? Button)?.setOnClickListener {
            val model = ForgotPasswordViewModel()
            // This is a hard cast, so the layout must contain emailEditText as an EditText for the
            // handler to work.
            model.email = (requireView().findViewById(R.id.emailEditText) as EditText).text.toString()

            showProgressHudWithStatus(getString(R.string.pleaseWait))

            AuthUserManager.getInstance(context!!.applicationContext).forgotPassword(model) {
                dismissProgressHud()

                // A successful request only dismisses the progress display and shows no
                // confirmation.
                if (it != null)
                    showProgressHudErrorWithStatus(it)
            }
        }

        (requireView().findViewById(R.id.saveNewPasswordButton) as? Button)?.setOnClickListener {
            val model = ResetPasswordBindingModel()
            model.code = requireView().findViewById<EditText>(R.id.codeEditText)?.text?.toString()
            // This reuses the email field from the code request, so both steps are filled from one
            // form.
            model.email = requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString()
            model.password = requireView().findViewById<EditText>(R.id.newPasswordEditText)?.text?.toString()
            // The confirmation is taken from the same new password field
            model.confirmPassword = requireView().findViewById<EditText>(R.id.newPasswordEditText)?.text?.toString()

            showProgressHudWithStatus(getString(R.string.pleaseWait))

            AuthUserManager.getInstance(context!!.applicationContext).saveNewPassword(model) {
                dismissProgressHud()

                // Null means the new password was accepted, so the success message is shown.
                if (it == null)
                    showProgressHudSuccessWithStatus(getString(R.string.passwordChanged))
                else
                    showProgressHudErrorWithStatus(it)
            }
        }
    }
}
