/*
 * Tests what a first launch shows when no language is stored, and what choosing Arabic changes.
 * Choosing Arabic stores the code in the Paper "settings" book, switches the activity's locale and
 * resources, and reports the change to the server.
 */
package com.valnoren.fastattendance

import android.widget.Button
import android.widget.RadioButton
import com.valnoren.fastattendance.authentication.LanguagePickerFragment
import com.valnoren.fastattendance.authentication.LoginFragment
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun firstRunShowsTheLanguagePicker() {
        // `language = null` launches as if no language had ever been chosen.
        launch(language = null)
        waitForScreen<LanguagePickerFragment>()
        assertTrue(view<RadioButton>(R.id.englishRadioButton).isChecked)
    }

    @Test
    fun choosingArabicStoresItAndShowsLoginInArabic() {
        launch(language = null)
        waitForScreen<LanguagePickerFragment>()
        view<RadioButton>(R.id.arabicRadioButton).performClick()
        click(R.id.doneButton)
        waitForScreen<LoginFragment>()
        // "en" is only the default `read` returns when nothing is stored, so "ar" proves the
        // choice was saved.
        assertEquals("ar", Paper.book("settings").read("currentLanguage", "en"))
        assertEquals(activity.getString(R.string.login), view<Button>(R.id.loginButton).text.toString())
        assertEquals("ar", activity.resources.configuration.locales[0].language)
        // The choice must also be sent to the server with `UpdateCurrentUser`.
        waitUntil("language sent") { server.requests.contains("PUT /api/Account/UpdateCurrentUser") }
    }
}
