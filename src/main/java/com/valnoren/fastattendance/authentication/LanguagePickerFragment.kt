/*
 * Lets the user choose between English and Arabic and applies that choice. setUpUI preselects a
 * button in the segmented control from a flag saved in Paper's "settings" book and from the
 * activity's current locale. The Done button sends the chosen language to the server through
 * AuthUserManager, saves the language code and the flag locally, then sets the activity's language
 * and recreates it. The host activity must be a LocalizationActivity, since both the preselection
 * and the switch go through it.
 */
package com.valnoren.fastattendance.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.valnoren.fastattendance.R
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.BaseFragment

import info.hoang8f.android.segmented.SegmentedGroup

import io.paperdb.Paper
import io.swagger.client.model.CurrentUserLanguageInputModel

import java.util.Locale

class LanguagePickerFragment : BaseFragment() {

    // MARK: - Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflateRootView(R.layout.fragment_language_picker, inflater, container, savedInstanceState)
    }

    // MARK - Set up UI

    override fun setUpUI() {
        // -- content --
        // - language -
        val isLanguageSelected: Boolean = Paper.book("settings")
            .read("isLanguageSelected", false)
        // The `as` cast throws if the fragment is attached to any other kind of activity.
        val localizationActivity = this@LanguagePickerFragment.activity as LocalizationActivity

        // Until a choice has been saved, English is preselected whatever the device locale is.
        if (isLanguageSelected) {
            val currentLanguage = localizationActivity.getCurrentLanguage()

            // Only the language part of the locale is compared, so any English variant selects
            // English. Any other language, not only Arabic, selects the Arabic button.
            if (currentLanguage.language == Locale.ENGLISH.language) {
                this@LanguagePickerFragment.requireView().findViewById<SegmentedGroup>(R.id.languageSegmentedControl).check(R.id.englishRadioButton)
            } else {
                this@LanguagePickerFragment.requireView().findViewById<SegmentedGroup>(R.id.languageSegmentedControl).check(R.id.arabicRadioButton)
            }
        } else {
            this@LanguagePickerFragment.requireView().findViewById<SegmentedGroup>(R.id.languageSegmentedControl).check(R.id.englishRadioButton)
        }

        // -- button --
        val doneButton = this@LanguagePickerFragment.requireView()
            .findViewById<Button>(R.id.doneButton)

        // Arabic is chosen only when the Arabic button is checked. Any other state, including
        // nothing checked, takes the English branch.
        doneButton?.setOnClickListener {
            // Store user language
            val languageSegmentedControl = this@LanguagePickerFragment.requireView().findViewById<SegmentedGroup>(R.id.languageSegmentedControl)

            if (languageSegmentedControl.getCheckedRadioButtonId() == R.id.arabicRadioButton) {
                val inputModel = CurrentUserLanguageInputModel()

                inputModel.language = CurrentUserLanguageInputModel.LanguageEnum.ARABIC

                // The handler ignores the result, so the local steps below run whether or not the
                // server update succeeds.
                AuthUserManager.getInstance(this@LanguagePickerFragment.context!!.getApplicationContext()).updateLanguage(
                    model = inputModel,
                    handler = { errorMessage ->
                        // Do nothing.
                    }
                )

                // "currentLanguage" is only written in this file. setUpUI reads just the flag and
                // takes the language from the activity.
                Paper.book("settings").write<String>("currentLanguage", "ar")
                Paper.book("settings").write<Boolean>("isLanguageSelected", true)

                // recreate must follow setLanguage so the activity is rebuilt and its views use
                // the new language's resources.
                localizationActivity.setLanguage("ar")
                localizationActivity.recreate()
            } else {
                val inputModel = CurrentUserLanguageInputModel()

                inputModel.language = CurrentUserLanguageInputModel.LanguageEnum.ENGLISH

                AuthUserManager.getInstance(this@LanguagePickerFragment.context!!.getApplicationContext()).updateLanguage(
                    model = inputModel,
                    handler = { errorMessage ->
                        // Do nothing.
                    }
                )

                Paper.book("settings").write<String>("currentLanguage", "en")
                Paper.book("settings").write<Boolean>("isLanguageSelected", true)

                localizationActivity.setLanguage("en")
                localizationActivity.recreate()
            }
        }
    }

    // MARK: - Helpers.

    companion object {
        fun newInstance(): LanguagePickerFragment {
            return LanguagePickerFragment()
        }
    }
}
