/*
 * Shows and edits the signed-in student's profile. setUpUI fills the name, nickname, university ID
 * and pin code from the profile StudentProfileManager already holds, wires every button, then
 * calls loadData, which fetches the profile again and refills all fields, the gender control and
 * the country. The country field is the state shared between these paths: the country selection
 * screen or loadData sets it, and the update button sends its id. Each network callback hides the
 * progress HUD and returns early if the fragment no longer has a context.
 */
package com.valnoren.fastattendance.student.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.authentication.LanguagePickerFragment
import com.valnoren.fastattendance.authentication.LoginFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.managers.student.StudentProfileManager
import com.valnoren.fastattendance.shared.BaseFragment
import com.valnoren.fastattendance.shared.SelectionFragment

import info.hoang8f.android.segmented.SegmentedGroup

import io.swagger.client.model.CountryCodeViewModel
import io.swagger.client.model.StudentViewModel
import io.swagger.client.model.UpdateStudentProfileModel

class StudentProfileFragment : BaseFragment() {
    /**
     * Stays null until a country is picked or matched in loadData; while null, an update sends a
     * null countryCodeId.
     */
    var country: CountryCodeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_student_profile, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // Only four fields are filled from the profile already held here; college, phone,
        // university name, gender and country are left for loadData to set once the fetch answers.
        val sharedInstance = StudentProfileManager.getInstance(context!!.applicationContext)

        view?.findViewById<EditText>(R.id.nameEditText)?.setText(sharedInstance.profile?.name)
        view?.findViewById<EditText>(R.id.nickNameEditText)?.setText(sharedInstance.profile?.displayName)
        view?.findViewById<EditText>(R.id.universityIdEditText)?.setText(sharedInstance.profile?.universityId)
        view?.findViewById<TextView>(R.id.pinCodeTextView)?.text = sharedInstance.profile?.pinCode

        val selectCountryButton = view?.findViewById<Button>(R.id.selectCountryButton)

        selectCountryButton?.setOnClickListener {
            val selectionFragment = SelectionFragment<CountryCodeViewModel>()
            selectionFragment.data = AuthUserManager.getInstance(context!!.applicationContext).countries
            selectionFragment.display = { item -> item.name }
            // The filter is a case-insensitive substring match on the name, so a filter of "an"
            // keeps any country whose name contains "an" or "AN".
            selectionFragment.filterCondition = { filter, item -> item.name.contains(filter, true) }
            // Stores the choice in both the button label and the country field, then pops the
            // selection screen so the user lands back on this profile.
            selectionFragment.selectionHandler = { countryCodeViewModel ->
                selectCountryButton?.text = countryCodeViewModel.name
                this@StudentProfileFragment.country = countryCodeViewModel
                fragmentNavigation?.popFragment()
            }
            fragmentNavigation?.pushFragment(selectionFragment)
        }

        view?.findViewById<Button>(R.id.logoutButton)?.setOnClickListener {
            val options = arrayOf<CharSequence>(resources.getString(R.string.logout), resources.getString(R.string.cancel))
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(getString(R.string.logoutConfirm))
            // The index follows the options array, so 0 is log out; index 1, cancel, does nothing
            // beyond closing the dialog.
            builder.setItems(options) { dialog, item ->
                if (item == 0) {
                    // The session is logged out before the navigation calls bring in the login
                    // screen.
                    AuthUserManager.getInstance(context!!.applicationContext).logOut()
                    fragmentNavigation?.popFragment(1)
                    fragmentNavigation?.replaceFragment(LoginFragment.newInstance())
                }
            }
            builder.show()
        }

        view?.findViewById<ImageView>(R.id.backBarButton)?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        view?.findViewById<Button>(R.id.updateButton)?.setOnClickListener {
            val model = UpdateStudentProfileModel()

            model.name = view?.findViewById<EditText>(R.id.nameEditText)?.text?.toString()
            model.displayName = view?.findViewById<EditText>(R.id.nickNameEditText)?.text?.toString()
            model.universityId = view?.findViewById<EditText>(R.id.universityIdEditText)?.text?.toString()
            model.universityName = view?.findViewById<EditText>(R.id.universityEditText)?.text?.toString()
            model.phoneNumber = view?.findViewById<EditText>(R.id.phoneNumberEditText)?.text?.toString()
            model.college = view?.findViewById<EditText>(R.id.collegeEditText)?.text?.toString()
            // Sends the picked or matched country, not the button text.
            model.countryCodeId = country?.id

            // Any checked id other than the male button, including when no button is checked,
            // sends FEMALE.
            model.gender = if (view!!.findViewById<SegmentedGroup>(R.id.genderSegmentedControl).checkedRadioButtonId == R.id.maleRadioButton) {
                UpdateStudentProfileModel.GenderEnum.MALE
            } else {
                UpdateStudentProfileModel.GenderEnum.FEMALE
            }

            showProgressHudWithStatus(getString(R.string.updating))

            // The HUD is dismissed before the context check, so it is cleared even when the result
            // is then ignored.
            StudentProfileManager.getInstance(context!!.applicationContext).updateProfile(model) { error ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@updateProfile
                // A null error means the update succeeded; otherwise the error itself becomes the
                // HUD's error status.
                if (error == null) {
                    showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                } else {
                    showProgressHudErrorWithStatus(error)
                }
            }
        }

        view?.findViewById<Button>(R.id.changeLanguage)?.setOnClickListener {
            // The language picker replaces this screen, whereas the email screen below is pushed
            // on top of it.
            fragmentNavigation?.replaceFragment(LanguagePickerFragment.newInstance())
        }

        view?.findViewById<Button>(R.id.changeEmail)?.setOnClickListener {
            fragmentNavigation?.pushFragment(ChangeEmailFragment())
        }

        loadData()
    }

    /**
     * Reads every value from the manager's profile after loadProfile finishes, not from the
     * callback, so the fields show whatever the manager holds at that moment.
     */
    fun loadData() {
        val sharedInstance = StudentProfileManager.getInstance(context!!.applicationContext)

        showProgressHudWithStatus(getString(R.string.pleaseWait))

        sharedInstance.loadProfile { error ->
            dismissProgressHud()
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadProfile
            if (error == null) {
                rootView?.findViewById<EditText>(R.id.nameEditText)?.setText(sharedInstance.profile?.name)
                rootView?.findViewById<EditText>(R.id.nickNameEditText)?.setText(sharedInstance.profile?.displayName)
                rootView?.findViewById<EditText>(R.id.universityIdEditText)?.setText(sharedInstance.profile?.universityId)
                rootView?.findViewById<TextView>(R.id.pinCodeTextView)?.text = sharedInstance.profile?.pinCode
                rootView?.findViewById<EditText>(R.id.collegeEditText)?.setText(sharedInstance.profile?.college)
                rootView?.findViewById<EditText>(R.id.phoneNumberEditText)?.setText(sharedInstance.profile?.phoneNumber)
                rootView?.findViewById<EditText>(R.id.universityEditText)?.setText(sharedInstance.profile?.universityName)

                // A gender that is neither MALE nor FEMALE, or a null one, leaves the control as
                // it was.
                sharedInstance.profile?.also {
                    val gender = it.gender
                    if (gender == StudentViewModel.GenderEnum.MALE) {
                        rootView?.findViewById<SegmentedGroup>(R.id.genderSegmentedControl)?.check(R.id.maleRadioButton)
                    } else if (gender == StudentViewModel.GenderEnum.FEMALE) {
                        rootView?.findViewById<SegmentedGroup>(R.id.genderSegmentedControl)?.check(R.id.femaleRadioButton)
                    }
                }

                // Overwrites any country the user picked earlier; when no country in the list has
                // the profile's countryCodeId, this becomes null.
                this.country = AuthUserManager.getInstance(context!!.applicationContext)
                        .countries
                        .firstOrNull { it.id == sharedInstance.profile?.countryCodeId }

                // With no match the button keeps its previous text, even though country is now
                // null and an update would send no country id.
                country?.let {
                    rootView?.findViewById<Button>(R.id.selectCountryButton)?.text = it.name
                }
            } else {
                // On failure the fields keep the values setUpUI filled in.
                showProgressHudErrorWithStatus(error)
            }
        }
    }
}
