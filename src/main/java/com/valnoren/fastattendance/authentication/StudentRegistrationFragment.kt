/*
 * Collects a student's sign-up details, lets the user pick a country from a pushed selection list,
 * and submits the registration. The selection handler stores the chosen country in the country
 * field, and the register click later reads it into the binding model. Submission validates
 * locally first, then calls the shared AuthUserManager with a callback that receives an error
 * string or null. On success it starts a profile load, pops two fragments and opens a home screen
 * chosen by user type. setUpUI must run only once the view exists, since every lookup
 * force-unwraps view.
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
import com.valnoren.fastattendance.shared.SelectionFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import info.hoang8f.android.segmented.SegmentedGroup
import io.swagger.client.model.CountryCodeViewModel
import io.swagger.client.model.RegisterStudentBindingModel
import dorlatro.toValidationModel

class StudentRegistrationFragment : BaseFragment() {
    /**
     * Set only by the selection handler; until a country is picked it stays null, so countryId
     * goes into the model as null unless validation rejects it.
     */
    var country: CountryCodeViewModel? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflateRootView(
            R.layout.fragment_student_registration,
            inflater, container, savedInstanceState
        )
    }

    override fun setUpUI() {
        // Button that shows the chosen country's name after selection
        val button = view!!.findViewById<Button?>(R.id.selectCountryButton)
        view!!.findViewById<Button?>(R.id.selectCountryButton)
            ?.setOnClickListener {
                // The list shows the countries held by the AuthUserManager singleton at the moment
                // of the click, labelled by name.
                val selectionFragment = SelectionFragment<CountryCodeViewModel>()
                selectionFragment.data = 
                    AuthUserManager.getInstance(
                        context!!.applicationContext
                    ).countries
                
                selectionFragment.display = { it.name }
                // This is a case-insensitive substring match on the country name, so "WAY" matches
                // "Norway".
                selectionFragment.filterCondition = setFilterCondition@{ filterText, country ->
                    return@setFilterCondition country.name.contains(filterText, true)
                }
                // Picking a country relabels the button, stores the choice for the register click,
                // and pops the list to return to this form.
                selectionFragment.selectionHandler = {
                    button?.text = it.name
                    this@StudentRegistrationFragment.country = it
                    fragmentNavigation?.popFragment()
                }
                fragmentNavigation?.pushFragment(selectionFragment)
            }
        view!!.findViewById<Button?>(R.id.registerButton)
            ?.setOnClickListener {
                val registerStudentBindingModel = RegisterStudentBindingModel()
                registerStudentBindingModel.confirmPassword =
                    view!!.findViewById<EditText?>(R.id.confirmPasswordEditText)
                        ?.text?.toString()
                registerStudentBindingModel.password =
                    view!!.findViewById<EditText?>(R.id.passwordEditText)
                        ?.text?.toString()
                registerStudentBindingModel.name =
                    view!!.findViewById<EditText?>(R.id.nameEditText)
                        ?.text?.toString()
                registerStudentBindingModel.displayName =
                    view!!.findViewById<EditText?>(R.id.nickNameEditText)
                        ?.text?.toString()
                registerStudentBindingModel.countryId = country?.id
                registerStudentBindingModel.email =
                    view!!.findViewById<EditText?>(R.id.emailEditText)
                        ?.text?.toString()
                registerStudentBindingModel.universityId =
                    view!!.findViewById<EditText?>(R.id.universityIdEditText)
                        ?.text?.toString()
                // Any checked id other than maleRadioButton, including none checked (-1), yields
                // FEMALE.
                val checkedRadioButtonId =
                    view!!.findViewById<SegmentedGroup>(R.id.genderSegmentedControl)
                        .checkedRadioButtonId
                registerStudentBindingModel.gender =
                    if (checkedRadioButtonId == R.id.maleRadioButton)
                        RegisterStudentBindingModel.GenderEnum.MALE
                    else
                        RegisterStudentBindingModel.GenderEnum.FEMALE
                // Validation runs before any progress HUD or network call; on failure the message
                // from the errorMessageId string resource is shown and nothing is sent.
                val registerStudentBindingModelValidationModel =
                    registerStudentBindingModel.toValidationModel()
                registerStudentBindingModelValidationModel.validate()
                if (!registerStudentBindingModelValidationModel.isValid) {
                    showProgressHudErrorWithStatus(
                        getString(registerStudentBindingModelValidationModel.errorMessageId)
                    )
                    return@setOnClickListener
                }
                showProgressHudWithStatus(getString(R.string.pleaseWait))
                val authUserManager =
                    AuthUserManager.getInstance(context!!.applicationContext)
                authUserManager.registerStudent(
                    registerStudentBindingModel
                ) {
                    // The HUD is dismissed before either branch so an error can replace it; a
                    // non-null it is the error text, and the form stays open.
                    dismissProgressHud()
                    if (it != null) {
                        showProgressHudErrorWithStatus(it)
                        return@registerStudent
                    }
                    // The profile load is started with an empty callback and not awaited, so the
                    // user-type check below reads authUser as it stands when registration returns.
                    authUserManager.loadCurrentUserProfile { }
                    // Two fragments are popped before the home screen replaces the top one. A
                    // userType of exactly "student" (case-sensitive) picks the student home; any
                    // other value, or a null authUser, picks the faculty member home.
                    fragmentNavigation?.popFragment(2)
                    if(authUserManager.authUser?.userType == "student")
                        fragmentNavigation?.replaceFragment(
                            StudentHomeFragment.newInstance()
                        )
                    else
                        fragmentNavigation?.replaceFragment(
                            FacultyMemberHomeFragment.newInstance()
                        )
                }
            }
    }
}
