// Stub server: sign-in (OAuth2 password grant), registration, the current user, passwords, e-mail, profiles, countries.
package stubserver

import io.swagger.client.model.AuthUser
import io.swagger.client.model.ChangeEmailInputModel
import io.swagger.client.model.CountryCodeViewModel
import io.swagger.client.model.CurrentUserLanguageInputModel
import io.swagger.client.model.CurrentUserViewModel
import io.swagger.client.model.ForgotPasswordViewModel
import io.swagger.client.model.RegisterFacultyMemberBindingModel
import io.swagger.client.model.RegisterStudentBindingModel
import io.swagger.client.model.ResetPasswordBindingModel
import io.swagger.client.model.StudentViewModel
import io.swagger.client.model.UpdateFacultyMemberProfileModel
import io.swagger.client.model.UpdateStudentProfileModel
import io.swagger.client.model.UserInfoBindingModel
import java.util.UUID

val countries = listOf("Egypt", "Jordan", "Kuwait", "Saudi Arabia", "United Arab Emirates", "United Kingdom", "United States")
    .mapIndexed { i, name -> CountryCodeViewModel().id(i + 1).name(name) }

/** Password reset codes by e-mail; the server prints each one, standing in for the mail it would send. */
val resetCodes = HashMap<String, String>()

fun studentView(u: User): StudentViewModel = StudentViewModel().id(u.numId).userId(u.id).name(u.name)
    .displayName(u.displayName).universityId(u.universityId).universityName(u.universityName).college(u.college)
    .bio(u.bio).pinCode(pinCode(u)).phoneNumber(u.phoneNumber).countryCodeId(u.countryId).createdAt(u.createdAt)
    .gender(u.gender?.let { StudentViewModel.GenderEnum.valueOf(it.uppercase()) })

fun StubServer.accountRoutes() {
    route("POST", "/token") { r ->
        if (r.form["grant_type"] != "password") throw HttpError(400, "unsupported_grant_type")
        val user = users.firstOrNull { it.email.equals(r.form["username"], true) && !it.deleted }
        if (user == null || user.password != r.form["password"]) throw HttpError(400, "The user name or password is incorrect.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        AuthUser().accessToken(token).tokenType("bearer").expiresIn(1209599L)
            .userType(if (user.isStudent) "student" else "facultyMember")
    }
    route("POST", "/api/Account/RegisterStudent") { r ->
        val m = r.body(RegisterStudentBindingModel::class.java)
        if (m.password != m.confirmPassword) throw HttpError(400, "The password and confirmation password do not match.")
        newUser(m.email, m.password, "Student", m.name, m.displayName, null, m.countryId, m.gender?.toString(), m.universityId)
        null
    }
    route("POST", "/api/Account/RegisterFacultyMember") { r ->
        val m = r.body(RegisterFacultyMemberBindingModel::class.java)
        if (m.password != m.confirmPassword) throw HttpError(400, "The password and confirmation password do not match.")
        newUser(m.email, m.password, "FacultyMember", m.name, m.displayName, m.bio, m.countryId, m.gender?.toString(), null)
        null
    }
    route("GET", "/api/Account/GetCurrentUser") { r ->
        val u = r.me
        CurrentUserViewModel().userId(u.id).email(u.email).name(u.name).displayName(u.displayName).bio(u.bio)
            .userType(if (u.isStudent) CurrentUserViewModel.UserTypeEnum.STUDENT else CurrentUserViewModel.UserTypeEnum.FACULTYMEMBER)
    }
    route("PUT", "/api/Account/UpdateCurrentUser") { r ->
        r.me.language = r.body(CurrentUserLanguageInputModel::class.java).language?.toString() ?: throw HttpError(400, "Language is required")
        null
    }
    route("PUT", "/api/Account/UpdateUserInfo") { r ->
        val m = r.body(UserInfoBindingModel::class.java)
        r.me.apply { m.name?.let { name = it }; m.displayName?.let { displayName = it }; m.bio?.let { bio = it } }
        null
    }
    route("POST", "/api/Account/ForgotPassword") { r ->
        val email = r.body(ForgotPasswordViewModel::class.java).email
        val user = users.firstOrNull { it.email.equals(email, true) && !it.deleted } ?: throw HttpError(400, "No user has the email $email.")
        val code = (100000..999999).random().toString()
        resetCodes[user.email.lowercase()] = code
        println("Stub server mail to ${user.email}: your password reset code is $code")
        null
    }
    route("POST", "/api/Account/ResetPassword") { r ->
        val m = r.body(ResetPasswordBindingModel::class.java)
        val email = m.email?.lowercase() ?: throw HttpError(400, "Email is required")
        if (resetCodes[email] == null || resetCodes[email] != m.code) throw HttpError(400, "Invalid code.")
        if (m.password.isNullOrEmpty() || m.password != m.confirmPassword) throw HttpError(400, "The password and confirmation password do not match.")
        users.first { it.email.equals(email, true) && !it.deleted }.password = m.password
        resetCodes.remove(email)
        null
    }
    route("POST", "/api/Account/ChangeEmail") { r ->
        val email = r.body(ChangeEmailInputModel::class.java).email
        if (email.isNullOrBlank()) throw HttpError(400, "Email is required")
        if (users.any { it != r.me && it.email.equals(email, true) && !it.deleted }) throw HttpError(400, "The email $email is already taken.")
        r.me.email = email
        null
    }
    route("GET", "/api/Country/GetAllCountryCodes") { countries }
    route("GET", "/api/Student/GetProfileAsync") { r -> studentView(r.me) }
    route("PUT", "/api/Student/UpdateProfileAsync") { r ->
        val m = r.body(UpdateStudentProfileModel::class.java)
        r.me.apply {
            log.add(studentView(this))
            m.name?.let { name = it }; m.displayName?.let { displayName = it }; m.universityId?.let { universityId = it }
            m.universityName?.let { universityName = it }; m.college?.let { college = it }
            m.phoneNumber?.let { phoneNumber = it }; m.countryCodeId?.let { countryId = it }; m.gender?.let { gender = it.toString() }
        }
        null
    }
    route("PUT", "/api/FacultyMember/UpdateProfileAsync") { r ->
        val m = r.body(UpdateFacultyMemberProfileModel::class.java)
        r.me.apply { m.name?.let { name = it }; m.displayName?.let { displayName = it } }
        null
    }
    route("DELETE", "/api/FacultyMember/DeleteAccount") { r ->
        r.me.deleted = true
        tokens.values.removeAll { it == r.me }
        null
    }
}
