/*
 * Runs the login screen. Tapping Login first checks the email and password with
 * LoginValidationModel and shows the first error in the progress HUD. If the input is valid, it
 * shows a please-wait HUD, calls AuthUserManager.logIn, and on success replaces the current screen
 * with the student or faculty member home, depending on the user type. It then starts loading the
 * user's profile. The Signup and Forgot Password buttons push new screens onto fragmentNavigation.
 */
package com.valnoren.fastattendance.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import com.valnoren.fastattendance.validationmodels.LoginValidationModel

class LoginFragment : BaseFragment() {

    // MARK: - Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_login, inflater, container, savedInstanceState)
    }

    // MARK - Set up UI

    override fun setUpUI() {
        // -- content --
        // - login button -
        val loginButton = this@LoginFragment.requireView()
            .findViewById<Button>(R.id.loginButton)

        loginButton?.setOnClickListener {
            // Validate
            val loginValidationModel = LoginValidationModel()

            loginValidationModel.email = this@LoginFragment.requireView().findViewById<EditText>(R.id.emailEditText)?.text.toString()
            loginValidationModel.password = this@LoginFragment.requireView().findViewById<EditText>(R.id.passwordEditText).text.toString()

            // validate() must run before isValid and errorMessageId are read, because both report
            // the outcome of this call.
            loginValidationModel.validate()

            if (!loginValidationModel.isValid) {
                val errorMessageId = loginValidationModel.errorMessageId

                // errorMessageId is a string resource id, so it is turned into localized text
                // here.
                val errorMessage = this@LoginFragment.resources.getString(errorMessageId)

                this@LoginFragment.showProgressHudErrorWithStatus(errorMessage)

                // This returns only from the click lambda, so an invalid form never shows the wait
                // HUD or sends a request.
                return@setOnClickListener
            }

            // Log in
            val authUserManager = AuthUserManager.getInstance(this@LoginFragment.context!!.getApplicationContext())

            val pleaseWaitString = this@LoginFragment.resources.getString(R.string.pleaseWait)
            // The HUD is shown before the request. The callback dismisses it first, on both
            // success and failure.
            this@LoginFragment.showProgressHudWithStatus(pleaseWaitString)

            // The credentials are read again from the fields at call time rather than taken from
            // the validation model.
            authUserManager.logIn(
                username = this@LoginFragment.requireView().findViewById<EditText>(R.id.emailEditText).text.toString(),
                password = this@LoginFragment.requireView().findViewById<EditText>(R.id.passwordEditText).text.toString(),
                handler = { errorMessage ->
                    this@LoginFragment.dismissProgressHud()

                    if (errorMessage == null) {
                        // Only the exact string "student" leads to the student home. Any other
                        // type, or a null authUser, leads to the faculty member home.
                        if (authUserManager.authUser?.userType == "student") {
                            this@LoginFragment.fragmentNavigation?.replaceFragment(fragment = StudentHomeFragment.newInstance())
                        } else {
                            this@LoginFragment.fragmentNavigation?.replaceFragment(fragment = FacultyMemberHomeFragment.newInstance())
                        }

                        // The profile load starts after navigation, and its result is ignored, so
                        // a failure here does not stop the user from reaching the home screen.
                        authUserManager.loadCurrentUserProfile(
                            handler = { errorMessage ->
                                // Do nothing.
                            }
                        )
                    } else {
                        // Reached only when logIn reports a non-null error message, which replaces
                        // the dismissed HUD.
                        this@LoginFragment.showProgressHudErrorWithStatus(errorMessage)
                    }
                }
            )
        }

        // - signup button -
        val signupButton = this@LoginFragment.requireView()
            .findViewById<Button>(R.id.signupButton)

        signupButton?.setOnClickListener {
            // Each tap creates a new instance. If fragmentNavigation is null, the tap does
            // nothing.
            val registerSelectUserTypeFragment = RegisterSelectUserTypeFragment()

            this@LoginFragment.fragmentNavigation?.pushFragment(fragment = registerSelectUserTypeFragment)
        }

        // - forgot password button -
        val forgotPasswordButton = this@LoginFragment.requireView()
            .findViewById<Button>(R.id.forgotPasswordButton)

        forgotPasswordButton?.setOnClickListener {
            val forgotPasswordFragment = ForgotPasswordFragment()

            this@LoginFragment.fragmentNavigation?.pushFragment(fragment = forgotPasswordFragment)
        }
    }

    // MARK: - Helpers.

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

}
