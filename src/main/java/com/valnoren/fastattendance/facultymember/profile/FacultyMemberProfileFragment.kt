/*
 * Lets a faculty member view and edit their profile, log out, change language and delete their
 * account. setUpUI wires each button and ends with loadData, which fetches the current user and
 * fills the name, nickname and bio fields. Network results come back in callbacks that check
 * context before updating fields or messages, so a detached fragment skips that work. Logout and
 * account deletion end the same way: the manager logs out, one fragment is popped and the login
 * screen replaces the current one.
 */
package com.valnoren.fastattendance.facultymember.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.authentication.LanguagePickerFragment
import com.valnoren.fastattendance.authentication.LoginFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment

import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.model.UpdateFacultyMemberProfileModel

class FacultyMemberProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_faculty_member_profile, inflater, container, savedInstanceState)
    }

    override fun setUpUI() {
        // view!! needs setUpUI to run after onCreateView has returned the view; before that,
        // getView is null and this throws.
        val backBarButton = view!!.findViewById<ImageView>(R.id.backBarButton)
        backBarButton?.setOnClickListener {
            fragmentNavigation?.popFragment()
        }

        val logoutButton = view!!.findViewById<Button>(R.id.logoutButton)
        logoutButton?.setOnClickListener {
            // Index 0 is logout and index 1 is cancel; picking cancel only closes the dialog,
            // since the item handler acts on 0 alone.
            val options = arrayOf<CharSequence>(resources.getString(R.string.logout), resources.getString(R.string.cancel))

            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(this.getString(R.string.logoutConfirm))

            builder.setItems(options) { dialog, which ->
                if (which == 0) {
                    AuthUserManager.getInstance(context!!.applicationContext).logOut()

                    fragmentNavigation?.popFragment(1)
                    fragmentNavigation?.replaceFragment(LoginFragment.newInstance())
                }
            }
            builder.show()
        }

        val updateButton = view!!.findViewById<Button>(R.id.updateButton)
        updateButton?.setOnClickListener {

            // Only displayName and name are filled from the form; bio is shown by loadData but is
            // not set on this model.
            val updateProfileModel = UpdateFacultyMemberProfileModel()

            val nickNameTextView = view!!.findViewById<EditText>(R.id.nickNameEditText)
            // The nickname field feeds displayName, matching loadData, which puts
            // currentUser.displayName into the same field.
            updateProfileModel.displayName = nickNameTextView?.text?.toString()

            val nameTextView = view!!.findViewById<EditText>(R.id.nameEditText)
            updateProfileModel.name = nameTextView?.text?.toString()

            showProgressHudWithStatus(getString(R.string.updating))

            // The callback gets a null errorMessage on success. The hud is dismissed before the
            // context check, so it closes even when the screen is gone.
            AuthUserManager.getInstance(context!!.applicationContext).updateFacultyMemberProfile(updateProfileModel) {
                errorMessage ->
                dismissProgressHud()
                // The screen may be gone by the time the answer comes.
                if (context == null) return@updateFacultyMemberProfile

                if (errorMessage == null) {
                    showProgressHudSuccessWithStatus(getString(R.string.updatedSuccessfully))
                    // After a successful update, loadData reloads the profile and refills the
                    // fields from currentUser.
                    loadData()
                } else {
                    showProgressHudErrorWithStatus(errorMessage)
                }

            }
        }

        val changeLanguageButton = view!!.findViewById<Button>(R.id.changeLanguage)
        changeLanguageButton?.setOnClickListener {
            fragmentNavigation?.replaceFragment(LanguagePickerFragment.newInstance())
        }

        val deleteAccountButton = view!!.findViewById<Button>(R.id.deleteAccount)
        deleteAccountButton?.setOnClickListener {

            // A new FacultyMemberApi is built per click. The call is asynchronous and its
            // callbacks can arrive off the main thread, so both post to mainHandler before
            // touching views.
            val facultyMemberApi = FacultyMemberApi()
            try {
                facultyMemberApi.facultyMemberDeleteAccountAsync(object : ApiCallback<Void> {
                    override fun onFailure(
                        e: ApiException?, statusCode: Int,
                        responseHeaders: Map<String, List<String>>
                    ) {
                        mainHandler.post {
                            // The screen may be gone by the time the answer comes.
                            if (context == null) return@post
                            // A null exception or a null message shows an empty error text.
                            showProgressHudErrorWithStatus(e?.message ?: "")
                        }
                    }

                    override fun onSuccess(
                        result: Void?, statusCode: Int,
                        responseHeaders: Map<String, List<String>>
                    ) {
                        mainHandler.post {
                            // The screen may be gone by the time the answer comes.
                            if (context == null) return@post
                            // The deleted account is logged out as the logout button does.
                            AuthUserManager.getInstance(context!!.applicationContext).logOut()
                            fragmentNavigation?.popFragment(1)
                            fragmentNavigation?.replaceFragment(LoginFragment.newInstance())
                        }
                    }

                    override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                    }

                    override fun onDownloadProgress(
                        bytesRead: Long, contentLength: Long,
                        done: Boolean
                    ) {

                    }
                })

            } catch (e: Exception) {
                // Catches exceptions thrown synchronously while the async call is being started;
                // errors after it starts reach onFailure instead. This path already runs on the
                // main thread, so nothing is posted.
                showProgressHudErrorWithStatus(e.message ?: "")
            }

        }


        // loadData runs last, after every listener is set, so the fields fill once the profile
        // arrives.
        loadData()
    }


    fun loadData() {
        // On success the fields are read from AuthUserManager.currentUser rather than from a
        // callback value; a null currentUser or a null field leaves its EditText empty.
        AuthUserManager.getInstance(context!!.applicationContext).loadCurrentUserProfile { errorMessage ->
            // The screen may be gone by the time the answer comes.
            if (context == null) return@loadCurrentUserProfile
            if (errorMessage == null) {
                val nameTextView = rootView!!.findViewById<EditText>(R.id.nameEditText)
                nameTextView?.setText(
                    AuthUserManager.getInstance(context!!.applicationContext).currentUser?.name
                )

                val nickNameTextView = rootView!!.findViewById<EditText>(R.id.nickNameEditText)
                nickNameTextView?.setText(
                    AuthUserManager.getInstance(context!!.applicationContext).currentUser?.displayName
                )

                val bioTextView = rootView!!.findViewById<EditText>(R.id.bioEditText)
                bioTextView?.setText(
                    AuthUserManager.getInstance(context!!.applicationContext).currentUser?.bio
                )

            } else {
                showProgressHudErrorWithStatus(errorMessage)
            }
        }
    }

}
