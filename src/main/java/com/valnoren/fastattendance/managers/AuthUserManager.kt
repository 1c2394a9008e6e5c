/*
 * Keeps the signed-in session and wraps the generated REST calls for accounts, faculty members and
 * countries. Session state (the token holder, the current user and the login flag) lives in fields
 * and is mirrored to Paper storage. The initializer restores it and re-attaches the access token
 * as a default Authorization header, so later calls are authenticated. Each public operation
 * starts an asynchronous API call and reports through a (String?) -> Unit handler: success passes
 * null and failures pass a message, normally posted to the main thread through runOnMain.
 * Registration chains into logIn, and logIn stores the token before applying the header and
 * notifying the caller.
 */
package com.valnoren.fastattendance.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.paperdb.Paper
import io.swagger.client.ApiCallback
import io.swagger.client.ApiException
import io.swagger.client.Configuration
import io.swagger.client.api.AccountApi
import io.swagger.client.api.AuthApi
import io.swagger.client.api.CountryApi
import io.swagger.client.api.FacultyMemberApi
import io.swagger.client.model.AuthUser
import io.swagger.client.model.ChangeEmailInputModel
import io.swagger.client.model.CountryCodeViewModel
import io.swagger.client.model.CurrentUserLanguageInputModel
import io.swagger.client.model.CurrentUserViewModel
import io.swagger.client.model.ForgotPasswordViewModel
import io.swagger.client.model.RegisterFacultyMemberBindingModel
import io.swagger.client.model.RegisterStudentBindingModel
import io.swagger.client.model.ResetPasswordBindingModel
import io.swagger.client.model.UpdateFacultyMemberProfileModel
import io.swagger.client.model.UserInfoBindingModel
import org.json.JSONException
import org.json.JSONObject

class AuthUserManager private constructor(context: Context) {

    /**
     * The companion hands the private constructor to SingletonHolder, so code outside the class
     * gets instances through the companion and cannot call the constructor itself.
     */
    companion object : SingletonHolder<AuthUserManager, Context>(::AuthUserManager)

    /**
     * Bound to the main looper, so anything posted through runOnMain runs on the UI thread.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The API objects are built once per manager. The Authorization header set in
     * doAditionLogInTasks goes on the default API client, not on these fields.
     */
    var userApi: AuthApi = AuthApi()
    var accountApi: AccountApi = AccountApi()
    val countryApi = CountryApi()
    val facultyMemberApi = FacultyMemberApi()

    /**
     * Filled from the "countries" storage key, or from the web service when that key gives an
     * empty list.
     */
    var countries: ArrayList<CountryCodeViewModel> = arrayListOf()

    var colleges: ArrayList<String> = arrayListOf()

    var mContext: Context? = null
    /**
     * Both session objects default to empty instances rather than null when nothing is stored, so
     * a fresh install starts with an AuthUser whose token is unset.
     */
    var currentUser: CurrentUserViewModel? = null
    var authUser: AuthUser? = null

    /**
     * Restored from storage at construction; logIn sets it and logOut clears it.
     */
    var isLoggedIn: Boolean = false


    /**
     * The order matters: the stored session must be read before doAditionLogInTasks, because that
     * call only adds the header when the restored authUser carries an access token.
     */
    init {
        mContext = context
        // Paper returns the given default when the key is absent, so these reads never leave the
        // fields null.
        currentUser = Paper.book().read("currentUser", CurrentUserViewModel())
        authUser = Paper.book().read("authUser", AuthUser())
        isLoggedIn = Paper.book().read("isLoggedIn", false)
        doAditionLogInTasks()
        // The country list starts loading as soon as the manager exists. It may finish after
        // construction returns.
        loadCountries()
    }

    /**
     * Registers a faculty member and, on success, logs in with the same email and password. The
     * handler therefore gets null only after both the registration and the token request succeed.
     */
    fun registerFacultyMember(
        model: RegisterFacultyMemberBindingModel,
        handler: (String?) -> Unit
    ) {
        try {

            // Any departmentId the caller set is overwritten with 0 before the model is sent.
            model.departmentId = 0
            accountApi.accountRegisterFacultyMemberAsync(model, object : ApiCallback<Void> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    try {
                        // An absent body becomes "", which JSONObject rejects, so the catch path
                        // runs. For example, a body of {"error_description":"Email taken"} yields
                        // "Email taken". A plain-text body, or JSON without that key, is passed
                        // through raw, and a null body gives "Error".
                        val jsonObject = JSONObject(e?.responseBody ?: "")
                        val errorMessage = jsonObject.getString("error_description")
                        //send the error message to the UI
                        runOnMain {
                            handler(errorMessage)
                        }
                    } catch (e1: JSONException) {
                        runOnMain {
                            handler(e?.responseBody ?: "Error")
                        }
                        e1.printStackTrace()
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {


                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    // logIn already posts its handler to the main thread, so the caller's handler
                    // is invoked there directly.
                    logIn(model.email, model.password, { errorMessage ->
                        handler(errorMessage)
                    })
                }
            })

        } catch (e: Exception) {
            // This catch only sees exceptions thrown while starting the call. It calls the handler
            // synchronously on the caller's thread, not through runOnMain.
            handler(e.message)
        }
    }

    /**
     * Same flow as registerFacultyMember, but the model is sent unchanged. The handler is wrapped
     * in one more runOnMain post, so it runs one main-loop turn later.
     */
    fun registerStudent(model: RegisterStudentBindingModel, handler: (String?) -> Unit) {
        try {
            accountApi.accountRegisterStudentAsync(model, object : ApiCallback<Void> {
                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    try {
                        val jsonObject = JSONObject(e?.responseBody ?: "")
                        val errorMessage = jsonObject.getString("error_description")
                        //send the error message to the UI
                        runOnMain {
                            handler(errorMessage)
                        }
                    } catch (e1: JSONException) {
                        runOnMain {
                            handler(e?.responseBody ?: "Error")
                        }
                        e1.printStackTrace()
                    }
                }

                override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {

                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    logIn(model.email, model.password, { errorMessage ->
                        runOnMain {
                            handler(errorMessage)
                        }
                    })
                }
            })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Requests an OAuth2 token with the "password" grant. On success it persists the token holder
     * and the logged-in flag, installs the Authorization header and then reports null. It does not
     * refresh currentUser.
     */
    fun logIn(username: String, password: String, handler: (String?) -> Unit) {

        try {
            userApi.oAuth2TokenPostAsync(
                "password",
                username,
                password,
                object : ApiCallback<AuthUser> {
                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        // Login failures pass the raw response body, not a parsed
                        // error_description as in registration, and "Error" when there is no body.
                        runOnMain {
                            handler(e?.responseBody ?: "Error")
                        }
                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                    override fun onSuccess(
                        result: AuthUser,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        // The token is written to storage before the header is applied and before
                        // the handler fires. A restart right after login therefore restores the
                        // same session through the initializer.
                        authUser = result
                        Paper.book().write("authUser", authUser)
                        Paper.book().write("isLoggedIn", true)
                        isLoggedIn = true
                        // Without this step, calls made after login would go out without the new
                        // bearer token.
                        doAditionLogInTasks()
                        runOnMain {
                            handler(null)
                        }
                    }
                })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Fetches the signed-in user's profile, replaces currentUser and saves it under "currentUser"
     * before reporting success. On failure the cached profile is left as it was.
     */
    fun loadCurrentUserProfile(handler: (String?) -> Unit) {
        try {
            accountApi.accountGetCurrentUserAsync(object : ApiCallback<CurrentUserViewModel> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.responseBody ?: "Error")
                    }
                }

                override fun onSuccess(
                    result: CurrentUserViewModel,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    currentUser = result
                    Paper.book().write("currentUser", currentUser)
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Sends the language change without touching currentUser. Callers that need the new value in
     * memory must reload the profile.
     */
    fun updateLanguage(
        model: CurrentUserLanguageInputModel,
        handler: (String?) -> Unit
    ) {
        try {
            accountApi.accountUpdateCurrentUserAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.responseBody ?: "Error")
                    }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Like updateLanguage, this only reports success or failure. The cached currentUser is not
     * updated here.
     */
    fun updateProfile(model: UserInfoBindingModel, handler: (String?) -> Unit) {
        try {
            accountApi.accountUpdateUserInfoAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.responseBody ?: "Error")
                    }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Failures here report the exception's message rather than the response body, unlike the
     * account update calls above.
     */
    fun updateFacultyMemberProfile(
        model: UpdateFacultyMemberProfileModel,
        handler: (String?) -> Unit
    ) {
        try {
            facultyMemberApi.facultyMemberUpdateProfileAsyncAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.message)
                    }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Adds "Bearer <token>" as a default header on the shared API client when authUser holds a
     * token. Both the initializer and logIn call it, so restored and freshly issued tokens are
     * applied the same way. With no token it leaves the header as it was.
     */
    fun doAditionLogInTasks() {

        if (authUser?.accessToken != null) {
            Configuration.getDefaultApiClient()
                .addDefaultHeader("Authorization", "Bearer " + authUser?.accessToken)
        }

    }

    /**
     * Builds the same "Bearer <token>" string that doAditionLogInTasks puts in the default header,
     * for code that has to set the header itself.
     */
    fun getToken(): String {

        return "Bearer ${authUser?.accessToken}"
    }

    fun logOut() {
        // This clears every key in the default book, including the cached countries, then the
        // in-memory session and the default Authorization header.
        Paper.book().destroy()
        isLoggedIn = false
        authUser = AuthUser()
        currentUser = CurrentUserViewModel()
        Configuration.getDefaultApiClient().addDefaultHeader("Authorization", null)
    }


    /**
     * Posts the block to the main looper instead of running it inline. Handlers run on the UI
     * thread whatever thread the API callback used, and always after the current main-thread work
     * finishes.
     */
    fun runOnMain(handler: () -> Unit) {
        mainHandler.post {
            handler()
        }
    }

    /**
     * Reads the cached list first and only calls the web service when it is empty. The load is
     * asynchronous, so countries can still be empty right after this returns.
     */
    fun loadCountries() {
        countries = Paper.book().read("countries", arrayListOf())
        if (countries.size <= 0) {
            //load them from the WS
            try {
                // Exceptions thrown while starting the request are swallowed, which leaves
                // countries as the empty list read above.
                countryApi.countryGetAllCountryCodesAsync(object :
                    ApiCallback<List<CountryCodeViewModel>> {
                    override fun onSuccess(
                        result: List<CountryCodeViewModel>?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                        // This runs on the callback thread and replaces the list reference. A null
                        // result leaves an empty list.
                        countries = ArrayList(result.orEmpty())
                    }

                    override fun onFailure(
                        e: ApiException?,
                        statusCode: Int,
                        responseHeaders: MutableMap<String, MutableList<String>>?
                    ) {
                    }


                    override fun onUploadProgress(
                        bytesWritten: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                    override fun onDownloadProgress(
                        bytesRead: Long,
                        contentLength: Long,
                        done: Boolean
                    ) {

                    }

                })
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Starts the password-reset request for the account in the model. Success only means the
     * server accepted the request, and no local session state changes.
     */
    fun forgotPassword(model: ForgotPasswordViewModel, handler: (String?) -> Unit) {
        try {
            accountApi.accountForgotPasswordAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        // The exception message is reported here, not the response body, so any
                        // server error text in the body does not reach the handler.
                        handler(e?.message)
                    }

                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Submits the new password from the reset model. Like forgotPassword, it reports failures
     * through the exception message and leaves the stored session untouched.
     */
    fun saveNewPassword(model: ResetPasswordBindingModel, handler: (String?) -> Unit) {
        try {
            accountApi.accountResetPasswordAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.message)
                    }

                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })

        } catch (e: Exception) {
            handler(e.message)
        }
    }

    /**
     * Changes the account email on the server. Failures report the raw response body, or "Error"
     * when there is none, and neither currentUser nor authUser is updated.
     */
    fun updateEmail(model: ChangeEmailInputModel, handler: (String?) -> Unit) {
        try {
            accountApi.accountChangeEmailAsync(model, object : ApiCallback<Void> {
                override fun onUploadProgress(
                    bytesWritten: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }

                override fun onFailure(
                    e: ApiException?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(e?.responseBody ?: "Error")
                    }
                }

                override fun onSuccess(
                    result: Void?,
                    statusCode: Int,
                    responseHeaders: MutableMap<String, MutableList<String>>?
                ) {
                    runOnMain {
                        handler(null)
                    }
                }

                override fun onDownloadProgress(
                    bytesRead: Long,
                    contentLength: Long,
                    done: Boolean
                ) {

                }
            })
        } catch (e: Exception) {
            handler(e.message)
        }
    }
}
