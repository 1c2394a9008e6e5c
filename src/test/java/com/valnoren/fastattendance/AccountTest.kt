/*
 * Robolectric tests that drive the account screens end to end against the stub server. They cover
 * logging in, registering either user type, resetting a password, logging out, editing profiles,
 * changing email, deleting an account and switching language. Each test creates its users with
 * helpers, launches the activity, taps views by id, and waits for the expected fragment or dialog
 * text rather than a fixed delay. Results are checked three ways: on screen, in the stub server's
 * user records, and through AuthUserManager's current user.
 */
package com.valnoren.fastattendance

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.valnoren.fastattendance.authentication.FacultyMemberRegistrationFragment
import com.valnoren.fastattendance.authentication.ForgotPasswordFragment
import com.valnoren.fastattendance.authentication.LanguagePickerFragment
import com.valnoren.fastattendance.authentication.LoginFragment
import com.valnoren.fastattendance.authentication.RegisterSelectUserTypeFragment
import com.valnoren.fastattendance.authentication.StudentRegistrationFragment
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.facultymember.profile.FacultyMemberProfileFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.SelectionFragment
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import com.valnoren.fastattendance.student.profile.ChangeEmailFragment
import com.valnoren.fastattendance.student.profile.StudentProfileFragment
import io.swagger.client.model.CurrentUserViewModel.UserTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubserver.User
import stubserver.resetCodes

class AccountTest : AppTest() {

    /**
     * A getter, so each use fetches the manager from the application context at that moment.
     */
    private val auth get() = AuthUserManager.getInstance(RuntimeEnvironment.getApplication().applicationContext)

    /**
     * Resolves the string in the activity's current locale before looking for it in the dialog.
     */
    private fun shows(id: Int) = shows(activity.getString(id))

    /**
     * Uses contains, not equality, so a server message wrapped in more words still matches.
     */
    private fun shows(text: String) = waitUntil("dialog showing '$text'") { dialogText().contains(text) }

    private fun text(id: Int) = view<android.widget.TextView>(id).text.toString()

    /**
     * Types each value into its field, in the order given.
     */
    private fun fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, value) -> type(id, value) }

    /**
     * Opens the country picker, filters it, and requires exactly one row before tapping it. A
     * filter that matches several countries never passes the wait.
     */
    private fun pickCountry(filter: String) {
        click(R.id.selectCountryButton)
        waitForScreen<SelectionFragment<*>>()
        view<SearchView>(R.id.searchView).setQuery(filter, false)
        val rows = view<RecyclerView>(R.id.selectionRecyclerView)
        waitUntil("one country") { rows.adapter!!.itemCount == 1 }
        row(rows, 0).performClick()
        // Waits until the picker has closed, so the caller's next step runs on the form again.
        waitUntil("back from the picker") { current() !is SelectionFragment<*> }
    }

    /** Signs in through the app's manager, as the login screen does; null when it worked, else the error. */
    private fun logInError(email: String, password: String): String? {
        // "pending" marks that no answer has come yet, because null is the success answer.
        var result: String? = "pending"
        auth.logIn(email, password) { result = it }
        waitUntil("log in answered") { result != "pending" }
        return result
    }

    /** From a new start, taps Sign up on Login, then the user type [button]. */
    private fun openRegistration(button: Int) {
        launch()
        waitForScreen<LoginFragment>()
        click(R.id.signupButton)
        waitForScreen<RegisterSelectUserTypeFragment>()
        click(button)
    }

    /**
     * Types the user's email and password, then taps log in.
     */
    private fun logInOnScreen(user: User) {
        fill(R.id.emailEditText to user.email, R.id.passwordEditText to user.password)
        click(R.id.loginButton)
    }

    @Test
    fun logInChecksTheFormThenOpensTheHomeOfTheUserTypeAndLoadsTheUser() {
        val student = newStudent()
        launch()
        waitForScreen<LoginFragment>()
        // Each tap brings up the next check in order: empty email, bad format, empty password,
        // then wrong credentials.
        click(R.id.loginButton)
        shows(R.string.emptyEmail)
        type(R.id.emailEditText, "someone@")
        click(R.id.loginButton)
        shows(R.string.invalidEmail)
        type(R.id.emailEditText, student.email)
        click(R.id.loginButton)
        shows(R.string.emptyPassword)
        type(R.id.passwordEditText, "Wrong1!")
        click(R.id.loginButton)
        // This text comes from the server, not from a string resource.
        shows("The user name or password is incorrect.")
        logInOnScreen(student)
        waitForScreen<StudentHomeFragment>()
        // Reaching the home screen is not enough; the test also waits until the manager holds the
        // user.
        waitUntil("current user") { auth.currentUser?.email == student.email }
    }

    @Test
    fun registeringAStudentChecksTheFormInOrderThenOpensTheStudentHome() {
        openRegistration(R.id.studentButton)
        waitForScreen<StudentRegistrationFragment>()
        // nanoTime makes the address differ from any earlier registration on the same server.
        val email = "new${System.nanoTime()}@uni.test"
        // Each pair holds the message the next tap must show and the field entry that clears it,
        // so the form is checked in this fixed order. The first confirm password differs on
        // purpose, so that passwordsDoNotMatch comes next.
        listOf(R.string.emptyEmail to (R.id.emailEditText to email), R.string.nameEmpty to (R.id.nameEditText to "Mona Ali"),
            R.string.nickNameEmpty to (R.id.nickNameEditText to "Mona"), R.string.passwordEmpty to (R.id.passwordEditText to "Secret1!"),
            R.string.confirmPasswordEmpty to (R.id.confirmPasswordEditText to "Other1!"),
            R.string.passwordsDoNotMatch to (R.id.confirmPasswordEditText to "Secret1!")).forEach { (message, field) ->
            click(R.id.registerButton)
            shows(message)
            type(field.first, field.second)
        }
        // Country is checked only after every text field passes.
        click(R.id.registerButton)
        shows(R.string.countryEmpty)
        // "jor" must narrow the list to exactly one country.
        pickCountry("jor")
        assertEquals("Jordan", text(R.id.selectCountryButton))
        type(R.id.universityIdEditText, "U-1")
        click(R.id.registerButton)
        waitForScreen<StudentHomeFragment>()
        val user = server.users.single { it.email == email }
        // Country ids come from the picker: Jordan is 2 here, Egypt 1 and Kuwait 3 in the other
        // tests.
        assertEquals(listOf("Student", "Mona Ali", "Mona", 2, "U-1"),
            listOf(user.type, user.name, user.displayName, user.countryId, user.universityId))
        waitUntil("current user") { auth.currentUser?.email == email }
        // Login must be gone from the fragments, not just covered by the new home screen.
        assertTrue(activity.supportFragmentManager.fragments.none { it is LoginFragment })
    }

    @Test
    fun registeringAFacultyMemberOpensTheFacultyHome() {
        openRegistration(R.id.facultyMemberButton)
        waitForScreen<FacultyMemberRegistrationFragment>()
        val email = "dr${System.nanoTime()}@uni.test"
        // Confirm password differs, so the first error is passwordsDoNotMatch even though country
        // is also missing.
        fill(R.id.emailEditText to email, R.id.nameEditText to "Dr Omar Hassan", R.id.nickNameEditText to "Dr Omar",
            R.id.passwordEditText to "Secret1!", R.id.confirmPasswordEditText to "Other1!", R.id.bioEditText to "Chemist")
        click(R.id.registerButton)
        shows(R.string.passwordsDoNotMatch)
        type(R.id.confirmPasswordEditText, "Secret1!")
        click(R.id.registerButton)
        shows(R.string.countryEmpty)
        pickCountry("egy")
        view<RadioButton>(R.id.maleRadioButton).performClick()
        click(R.id.registerButton)
        waitForScreen<FacultyMemberHomeFragment>()
        val user = server.users.single { it.email == email }
        // The bio from the form and the gender from the radio button must reach the server.
        assertEquals(listOf("FacultyMember", "Dr Omar", "Chemist", 1, "Male"),
            listOf(user.type, user.displayName, user.bio, user.countryId, user.gender))
        waitUntil("current user") { auth.currentUser?.userType == UserTypeEnum.FACULTYMEMBER }
        assertTrue(activity.supportFragmentManager.fragments.none { it is LoginFragment })
    }

    @Test
    fun withTheServerOutOfReachRegistrationAndLogInReportAnError() {
        openRegistration(R.id.facultyMemberButton)
        waitForScreen<FacultyMemberRegistrationFragment>()
        fill(R.id.emailEditText to "dr@uni.test", R.id.nameEditText to "Dr Omar Hassan", R.id.nickNameEditText to "Dr Omar",
            R.id.passwordEditText to "Secret1!", R.id.confirmPasswordEditText to "Secret1!")
        pickCountry("egy")
        view<RadioButton>(R.id.maleRadioButton).performClick()
        // Both the registration screen and a direct manager call must fail with the text "Error"
        // while the server is out of reach.
        withServerOutOfReach {
            click(R.id.registerButton)
            shows("Error")
            assertEquals("Error", logInError("dr@uni.test", "Secret1!"))
        }
    }

    @Test
    fun forgotPasswordSetsANewPasswordWithTheMailedCode() {
        val student = newStudent()
        launch()
        waitForScreen<LoginFragment>()
        click(R.id.forgotPasswordButton)
        waitForScreen<ForgotPasswordFragment>()
        type(R.id.emailEditText, student.email)
        click(R.id.sendCodeButton)
        // resetCodes records the code the stub mailed, so the test can read it from there.
        waitUntil("code mailed") { resetCodes[student.email] != null }
        // A wrong code must be refused with the error string before the real code works.
        fill(R.id.codeEditText to "1", R.id.newPasswordEditText to "Renewed1!")
        click(R.id.saveNewPasswordButton)
        shows(R.string.error)
        type(R.id.codeEditText, resetCodes[student.email]!!)
        click(R.id.saveNewPasswordButton)
        // The stub's user record changes in place, so waiting on it shows the server accepted the
        // new password.
        waitUntil("password changed") { student.password == "Renewed1!" }
        // Backs out of the reset screen to Login to try the new password.
        activity.onBackPressed()
        waitForScreen<LoginFragment>()
        logInOnScreen(student)
        waitForScreen<StudentHomeFragment>()
    }

    @Test
    fun logOutFromEitherProfileReturnsToLoginAlsoOnALaterStart() {
        val teacher = newFacultyMember()
        launchAs(newStudent())
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        click(R.id.logoutButton)
        // The first choice in the logout dialog confirms the logout.
        chooseInDialog(0)
        waitForScreen<LoginFragment>()
        // A fresh launch must still land on Login, which shows the logout was kept.
        launch()
        waitForScreen<LoginFragment>()

        logInOnScreen(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<FacultyMemberProfileFragment>()
        click(R.id.logoutButton)
        chooseInDialog(0)
        waitForScreen<LoginFragment>()
        // After logging out, the manager holds no current user.
        assertNull(auth.currentUser?.email)
        launch()
        waitForScreen<LoginFragment>()
    }

    @Test
    fun studentProfileSavesItsFieldsAndCountryAndShowsThemOnReload() {
        val student = newStudent()
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        // The stub's student starts as Student Name in Egypt. Waiting for these first keeps the
        // profile load from overwriting the values typed next.
        waitUntil("profile loaded") { text(R.id.nameEditText) == "Student Name" && text(R.id.selectCountryButton) == "Egypt" }
        val fields = listOf(R.id.nameEditText to "Sara Adel", R.id.nickNameEditText to "Sara", R.id.universityEditText to "Cairo University",
            R.id.collegeEditText to "Science", R.id.phoneNumberEditText to "0100200300")
        fill(*fields.toTypedArray())
        pickCountry("kuw")
        view<RadioButton>(R.id.femaleRadioButton).performClick()
        click(R.id.updateButton)
        waitUntil("saved") { student.name == "Sara Adel" }
        // Every edited field, the picked country's id and the gender must reach the stub's record.
        assertEquals(listOf("Sara", "Cairo University", "Science", "0100200300", 3, "Female"),
            listOf(student.displayName, student.universityName, student.college, student.phoneNumber, student.countryId, student.gender))

        // Leaving and reopening the profile shows the values come back from a reload, not from the
        // old form.
        click(R.id.backBarButton)
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        waitUntil("reloaded") { fields.all { text(it.first) == it.second } && text(R.id.selectCountryButton) == "Kuwait" }
        assertTrue(view<RadioButton>(R.id.femaleRadioButton).isChecked)
    }

    @Test
    fun changeEmailNeedsAFreeAddressAndTheNewOneLogsIn() {
        val student = newStudent()
        val other = newStudent()
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        click(R.id.changeEmail)
        waitForScreen<ChangeEmailFragment>()
        waitUntil("prefilled") { text(R.id.emailEditText) == student.email }
        // An empty email gives emailUserEmpty; an address already in use gives the server's taken
        // message.
        type(R.id.emailEditText, "")
        click(R.id.updateButton)
        shows(R.string.emailUserEmpty)
        type(R.id.emailEditText, other.email)
        click(R.id.updateButton)
        shows("The email ${other.email} is already taken.")
        val email = "moved${System.nanoTime()}@uni.test"
        type(R.id.emailEditText, email)
        click(R.id.updateButton)
        waitUntil("email changed") { student.email == email }
        // null means logging in with the new address worked.
        assertNull(logInError(email, student.password))
    }

    @Test
    fun leavingTheProfileOrChangeEmailBeforeTheAnswerComesIsHarmless() {
        launchAs(newStudent())
        waitForScreen<StudentHomeFragment>()
        // Each step taps through leaveBeforeAnswers, then checks which screen remains.
        leaveBeforeAnswers { view<View>(R.id.settingsButton).performClick() }
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        leaveBeforeAnswers { view<View>(R.id.changeEmail).performClick() }
        waitForScreen<StudentProfileFragment>()
        click(R.id.changeEmail)
        waitForScreen<ChangeEmailFragment>()
        type(R.id.emailEditText, "moved${System.nanoTime()}@uni.test")
        leaveBeforeAnswers { view<View>(R.id.updateButton).performClick() }
        // Leaving from Change Email returns to the profile; leaving from the profile's update
        // returns to home.
        waitForScreen<StudentProfileFragment>()
        leaveBeforeAnswers { view<View>(R.id.updateButton).performClick() }
        waitForScreen<StudentHomeFragment>()
    }

    @Test
    fun facultyProfileSavesTheNamesAndDeletingTheAccountEndsItsLogIn() {
        val teacher = newFacultyMember()
        launchAs(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<FacultyMemberProfileFragment>()
        waitUntil("profile loaded") {
            listOf(R.id.nameEditText, R.id.nickNameEditText, R.id.bioEditText).map(::text) == listOf("Dr Faculty", "Dr F", "Bio")
        }
        fill(R.id.nameEditText to "Dr Hana Said", R.id.nickNameEditText to "Dr Hana")
        click(R.id.updateButton)
        // Both names must reach the stub's record before the account is deleted.
        waitUntil("saved") { teacher.name == "Dr Hana Said" && teacher.displayName == "Dr Hana" }
        click(R.id.deleteAccount)
        waitUntil("deleted") { teacher.deleted }
        // The deleted account is logged out, as the logout button does.
        waitForScreen<LoginFragment>()
        assertNull(auth.currentUser?.email)
        // The deleted account's credentials are refused with the usual wrong-credentials text.
        assertTrue(logInError(teacher.email, teacher.password)!!.contains("The user name or password is incorrect."))
    }

    @Test
    fun leavingTheFacultyProfileBeforeItAnswersIsHarmless() {
        val teacher = newFacultyMember()
        launchAs(teacher)
        waitForScreen<FacultyMemberHomeFragment>()
        leaveBeforeAnswers { view<View>(R.id.settingsButton).performClick() }
        // Update and delete are each tapped while leaving. The final check shows the delete still
        // reached the server.
        listOf(R.id.updateButton, R.id.deleteAccount).forEach { button ->
            click(R.id.settingsButton)
            waitForScreen<FacultyMemberProfileFragment>()
            leaveBeforeAnswers { view<View>(button).performClick() }
            waitForScreen<FacultyMemberHomeFragment>()
        }
        assertTrue(teacher.deleted)
    }

    @Test
    fun languageCanBeChangedFromEitherProfile() {
        val student = newStudent()
        launchAs(student)
        waitForScreen<StudentHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<StudentProfileFragment>()
        click(R.id.changeLanguage)
        waitForScreen<LanguagePickerFragment>()
        view<RadioButton>(R.id.arabicRadioButton).performClick()
        click(R.id.doneButton)
        waitForScreen<StudentHomeFragment>()
        // The app's locale switches to Arabic at once, and the choice is also sent to the server
        // as "Arabic".
        assertEquals("ar", activity.resources.configuration.locales[0].language)
        waitUntil("language sent") { student.language == "Arabic" }

        // A later launch as another user still shows Arabic checked in the picker, so the language
        // choice stays on the device rather than following the user.
        launchAs(newFacultyMember())
        waitForScreen<FacultyMemberHomeFragment>()
        click(R.id.settingsButton)
        waitForScreen<FacultyMemberProfileFragment>()
        click(R.id.changeLanguage)
        waitForScreen<LanguagePickerFragment>()
        assertTrue(view<RadioButton>(R.id.arabicRadioButton).isChecked)
        view<RadioButton>(R.id.englishRadioButton).performClick()
        click(R.id.doneButton)
        waitForScreen<FacultyMemberHomeFragment>()
        // Choosing English switches the locale back.
        assertEquals("en", activity.resources.configuration.locales[0].language)
    }
}
