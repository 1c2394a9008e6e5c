/*
 * Checks login input: the email must be non-empty and match Android's email pattern, and then the
 * password must be non-empty.
 */
package com.valnoren.fastattendance.validationmodels

import android.text.TextUtils
import android.util.Patterns
import com.valnoren.fastattendance.R

class LoginValidationModel {

    var email: String? = null
    var password: String? = null

    var errorMessageId: Int = -1
    var isValid: Boolean = false

    /**
     * Null fields are treated as empty, so a null email gets emptyEmail rather than invalidEmail;
     * success resets errorMessageId to -1.
     */
    fun validate() {

        //Email
        if (TextUtils.isEmpty(email ?: "")) {
            isValid = false
            errorMessageId = R.string.emptyEmail
            return
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email ?: "").matches()) {
            isValid = false
            errorMessageId = R.string.invalidEmail
            return
        }

        //Password
        if (TextUtils.isEmpty(password ?: "")) {
            isValid = false
            errorMessageId = R.string.emptyPassword
            return
        }

        isValid = true
        errorMessageId = -1
        return
    }
}
