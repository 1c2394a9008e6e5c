/*
 * Runs the faculty member registration form. The country button opens a searchable country picker
 * that stores the chosen row in `country` and relabels the button, and the register button copies
 * the form fields into a RegisterFacultyMemberBindingModel, validates it locally and sends it
 * through AuthUserManager. The result comes back to a callback that gets null on success or an
 * error message. On success it starts a profile load, leaves the form and opens a home screen. A
 * country should be picked before registering, because the model only reads the stored choice.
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
import io.swagger.client.model.RegisterFacultyMemberBindingModel
import dorlatro.toValidationModel

class FacultyMemberRegistrationFragment : BaseFragment() {

    /**
     * Null until a picker row is selected, so registering without a selection sends a null
     * countryId.
     */
    var country: CountryCodeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_registration, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // Kept so the selection handler can relabel the button after the picker closes.
        val button: Button? = requireView().findViewById(R.id.selectCountryButton) as? Button

        (requireView().findViewById(R.id.selectCountryButton) as? Button)?.setOnClickListener {
            val fragment: SelectionFragment<CountryCodeViewModel> = SelectionFragment()
            // The picker lists whatever countries AuthUserManager holds at the moment of the
            // click.
            fragment.data = AuthUserManager.getInstance(context!!.applicationContext).countries
            fragment.display = {
                it.name
            }
            // Matching ignores case, so the text "ger" matches a country named "Germany".
            fragment.filterCondition = { filterText, country ->
                country.name.contains(filterText, true)
            }
            // Runs on a row tap: it stores the choice for the register handler, shows its name on
            // the button and pops the picker to return to the form.
            fragment.selectionHandler = {
                button?.text = it.name
                country = it
                fragmentNavigation?.popFragment()
            }
            fragmentNavigation?.pushFragment(fragment)
        }

        (requireView().findViewById(R.id.registerButton) as? Button)?.setOnClickListener {
            val model = RegisterFacultyMemberBindingModel()

            // Each field is read through safe calls, so a missing view or text gives null in the
            // model rather than an exception.
            model.bio = requireView().findViewById<EditText>(R.id.bioEditText)?.text?.toString()
            model.confirmPassword = requireView().findViewById<EditText>(R.id.confirmPasswordEditText)?.text?.toString()
            model.password = requireView().findViewById<EditText>(R.id.passwordEditText)?.text?.toString()
            model.name = requireView().findViewById<EditText>(R.id.nameEditText)?.text?.toString()
            model.displayName = requireView().findViewById<EditText>(R.id.nickNameEditText)?.text?.toString()
            model.countryId = country?.id
            model.email = requireView().findViewById<EditText>(R.id.emailEditText)?.text?.toString()
            val segmentedGroup = (requireView().findViewById(R.id.genderSegmentedControl) as SegmentedGroup)
            // Any checked id other than the male button gives FEMALE, and that includes no
            // selection at all.
            if (segmentedGroup.checkedRadioButtonId == R.id.maleRadioButton)
                model.gender = RegisterFacultyMemberBindingModel.GenderEnum.MALE
            else
                model.gender = RegisterFacultyMemberBindingModel.GenderEnum.FEMALE

            // Validation runs before any progress display or network call, and a failure shows the
            // model's message resource and returns early.
            val vModel = model.toValidationModel()
            vModel.validate()
            if (!vModel.isValid) {
                showProgressHudErrorWithStatus(getString(vModel.errorMessageId))
                return@setOnClickListener
            }

            showProgressHudWithStatus(getString(R.string.pleaseWait))

            val authUserManager = AuthUserManager.getInstance(context!!.applicationContext)

            // On success, leave the registration screen and open the home screen for the user's type
            val result: (String?) -> Unit = {
                dismissProgressHud()
                if (it == null) {
                    // The profile load is started with an empty callback and is not awaited, so
                    // the next line reads userType from authUser as it stands at that moment.
                    authUserManager.loadCurrentUserProfile { }
                    fragmentNavigation?.popFragment(2)
                    if (authUserManager.authUser?.userType == "student")
                        fragmentNavigation?.replaceFragment(StudentHomeFragment.newInstance())
                    else
                        fragmentNavigation?.replaceFragment(FacultyMemberHomeFragment.newInstance())
                } else showProgressHudErrorWithStatus(it)

            }

            // The call is asynchronous, and the progress display stays up until `result` dismisses
            // it.
            authUserManager.registerFacultyMember(model, result)
        }
    }
}
