/*
 * Hosts the app's single fragment container and sends all navigation through a FragNavController,
 * which onCreate builds after setting up the image, storage and photo-picker libraries. The root
 * screen comes from rootFragments, which reads Paper's settings book and picks the language
 * picker, login, or a student or faculty home from the language choice, login state and user type.
 * Fragments navigate through the FragmentNavigation methods, which pass each call to the
 * controller. The activity also registers for push notifications after a Google Play Services
 * check, and requests the camera permission, storing the outcome in Paper.
 */
package com.valnoren.fastattendance

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.valnoren.fastattendance.authentication.LanguagePickerFragment
import com.valnoren.fastattendance.authentication.LoginFragment
import com.valnoren.fastattendance.facultymember.home.FacultyMemberHomeFragment
import com.valnoren.fastattendance.managers.AuthUserManager
import com.valnoren.fastattendance.shared.FragmentNavigation
import com.valnoren.fastattendance.student.home.StudentHomeFragment
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import io.paperdb.Paper
import io.swagger.client.model.CurrentUserLanguageInputModel
import pl.aprilapps.easyphotopicker.EasyImage
import ss.com.bannerslider.Slider

class MainActivity : LocalizationActivity(), FragmentNavigation, FragNavController.TransactionListener {

    /**
     * Request code for the camera permission. onRequestPermissionsResult matches on it to tell
     * this request apart from others.
     */
    private val CAMERA_RESULT = 101
    var isVisible: Boolean? = false
    private val TAG = "MainActivity"
    /**
     * Request code handed to the Play Services error dialog.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    /**
     * Null until onCreate builds it, so the navigation methods below do nothing if called earlier.
     */
    private var navController: FragNavController? = null
    var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Slider.init(PicassoImageLoadingService(this))

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Must run before rootFragments, which reads the settings book to choose the root screen.
        Paper.init(this)

        val config = ImagePipelineConfig.newBuilder(this)
                .setProgressiveJpegConfig(SimpleProgressiveJpegConfig())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build()

        Fresco.initialize(this, config)

        /** Easy Image **/
        EasyImage.configuration(this)
                .setImagesFolderName("GoUni")
                .setCopyTakenPhotosToPublicGalleryAppFolder(true)
                .setCopyPickedImagesToPublicGalleryAppFolder(true)
                .setAllowMultiplePickInGallery(true)

        val frags = rootFragments()

        // The controller's stack is not saved, so a recreated activity starts again from the root
        // that rootFragments picks; the language picker recreates the activity for just that. The
        // root list always holds exactly one fragment.
        navController = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.container)
                .rootFragments(frags)
                .transactionListener(this)
                .defaultTransactionOptions(FragNavTransactionOptions.newBuilder()
                        .transition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .build())
                .build()
    }

    /**
     * Stores Arabic as the current language and marks a language as selected, so the next
     * rootFragments call skips the language picker.
     */
    fun setLanguage() {
        Paper.book("settings").read("isLanguageSelected", false)

        Paper.book("settings").write("currentLanguage", "ar")
        Paper.book("settings").write("isLanguageSelected", true)
    }

    /**
     * Picks the root in this order. With no language selected it shows the picker. Otherwise a
     * logged-in user goes to the student home when userType is exactly "student", and to the
     * faculty home for any other or null type. A logged-out user gets login. As a side effect it
     * reports the language to the server while isLanguageSet reads false.
     */
    fun rootFragments(): ArrayList<Fragment> {
        val frags = ArrayList<Fragment>(1)
        val isLanguageSelected = Paper.book("settings").read("isLanguageSelected", false)
        if (isLanguageSelected) {
            if (AuthUserManager.getInstance(applicationContext).isLoggedIn) {
                val authUser = AuthUserManager.getInstance(applicationContext).authUser
                if (authUser?.userType == "student")
                    frags.add(StudentHomeFragment.newInstance())
                else
                    frags.add(FacultyMemberHomeFragment.newInstance())
            } else
                frags.add(LoginFragment.newInstance())
        } else {
            frags.add(LanguagePickerFragment.newInstance())
        }

        val isLanguageSet = Paper.book("settings").read("isLanguageSet", false)

        // A stored "en", or no stored value, maps to ENGLISH. Every other code, for example "ar"
        // or "fr", maps to ARABIC.
        if (!isLanguageSet) {
            val currentLanguage = Paper.book("settings").read("currentLanguage", "en")
            val model = CurrentUserLanguageInputModel()
            if (currentLanguage == "en") {
                model.language = CurrentUserLanguageInputModel.LanguageEnum.ENGLISH
            } else {
                model.language = CurrentUserLanguageInputModel.LanguageEnum.ARABIC

            }

            // The completion callback is empty, so the result of this request is not acted on
            // here.
            AuthUserManager.getInstance(applicationContext).updateLanguage(model) {

            }
        }
        return frags
    }

    override fun onBackPressed() {
        // Pops while the current stack holds more than one fragment. At the root, back falls
        // through to the activity's default behaviour.
        if (navController?.currentStack!!.size > 1) {
            navController?.popFragment()
        } else {
            super.onBackPressed()
        }
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType?) {

    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {

    }

    override fun pushFragment(fragment: Fragment) {

        navController?.pushFragment(fragment)
    }

    override fun replaceFragment(fragment: Fragment) {
        navController?.replaceFragment(fragment)
    }

    override fun popFragment() {
        navController?.popFragment()
    }

    override fun popFragment(depth: Int) {
        navController?.popFragments(depth)
    }

    //Notification
    fun sendRegistrationToServer() {

        // Registration stops here when Play Services is unavailable. By then checkPlayServices has
        // already shown a dialog or finished the activity.
        if (!checkPlayServices()) return

        val token = FirebaseInstanceId.getInstance().token

        val prefs = applicationContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)

        // Registration goes ahead only when a deviceToken entry exists in the UserInfo preferences
        // and is not empty. The token actually sent is the one from FirebaseInstanceId, not this
        // stored value.
        val deviceToken = prefs.getString("deviceToken", "")

        if (deviceToken == "") {
            return
        }

        // Both outcomes are only logged, and a failed registration is not retried.
        PushNotificationRegistration(applicationContext).registerWithDeviceToken(token, arrayListOf(), object : PushNotificationRegistration.RegisterWithDeviceTokenHandlerListener {
            override fun completionWithError(error: String) {
                Log.d("Error", error)
            }

            override fun completion() {
                Log.d("Ok", "Ok")
            }
        })
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows Google's dialog so the user can fix
     * it. An unresolvable one shows a toast and finishes the activity. Both failures return false.
     */
    private fun checkPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        ?.show()
            } else {
                Log.i(TAG, "This device is not supported by Google Play Services.")
                ToastNotify("This device is not supported by Google Play Services.")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    fun ToastNotify(notificationMessage: String) {
        runOnUiThread {
            Toast.makeText(this@MainActivity, notificationMessage, Toast.LENGTH_LONG).show()
        }
    }

    // Requests the camera permission if it hasn't been granted yet
    fun check() {
        val permissions = ArrayList<String>()
        permissions.add(Manifest.permission.CAMERA)
        // An already granted permission is recorded straight away without a prompt. Below API 23,
        // a permission that is not granted is neither requested nor recorded.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toTypedArray(), CAMERA_RESULT)
            }
        } else Paper.book("setteings").write("isCameraAllowed", true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CAMERA_RESULT -> {

                // An empty grantResults, which happens when the request is interrupted, is treated
                // as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Written to the same book that check uses, so both paths keep the camera flag
                    // in one place.
                    Paper.book("setteings").write("isCameraAllowed", true)
                    Toast.makeText(applicationContext, "You can use the camera now.", Toast.LENGTH_LONG).show()
                } else {
                    Paper.book("setteings").write("isCameraAllowed", false)
                    Toast.makeText(applicationContext, "Permission Needed.", Toast.LENGTH_LONG).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
