/*
 * Checks the faculty member sign-up fields in a fixed order and stops at the first failure,
 * leaving isValid false and errorMessageId set to that failure's string resource. isValid becomes
 * true only when every check passes. Callers fill in the fields, call validate, then read both
 * results.
 */
package com.valnoren.fastattendance.validationmodels

import com.valnoren.fastattendance.R
import io.swagger.client.model.RegisterFacultyMemberBindingModel

class FacultyMemberRegisterValidationModel {

    var email: String? = null
    var name: String? = null
    var displayName: String? = null

    var password: String? = null
    var confirmPassword: String? = null

    var countryId: Int? = null
    var gender: RegisterFacultyMemberBindingModel.GenderEnum? = null

    /**
     * Starts at -1, meaning no failure has been recorded yet.
     */
    var errorMessageId: Int = -1
    var isValid: Boolean = false

    fun validate() {

        //Email
        if (email != null && email!!.isEmpty()) {
            // Only an empty email fails here; a null one passes, and the same holds for the four
            // text checks below.
            isValid = false
            errorMessageId = R.string.emptyEmail
            return
        }

        //Name
        if (name != null && name!!.isEmpty()) {
            isValid = false
            errorMessageId = R.string.nameEmpty
            return
        }
        //Nick name
        if (displayName != null && displayName!!.isEmpty()) {
            isValid = false
            errorMessageId = R.string.nickNameEmpty
            return
        }
        //Password
        if (password != null && password!!.isEmpty()) {
            isValid = false
            errorMessageId = R.string.passwordEmpty
            return
        }
        //Confirm Password
        if (confirmPassword != null && confirmPassword!!.isEmpty()) {
            isValid = false
            errorMessageId = R.string.confirmPasswordEmpty
            return
        }
        // Two nulls count as equal, but a password of abc with a null confirmation fails here.
        if (confirmPassword != password) {
            isValid = false
            errorMessageId = R.string.passwordsDoNotMatch
            return
        }

        //Country
        if (( countryId?:0) <= 0) {
            isValid = false
            errorMessageId = R.string.countryEmpty
            return
        }

        //Gender
        if (gender == null) {
            isValid = false
            errorMessageId = R.string.genderEmpty
            return
        }

        isValid = true
    }
}
