// Stand-in for Firebase Instance ID (the served firebase-iid needs a Firebase project and Google's servers), written for this app's calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

/**
 * The app's push token: made once, on the first getToken(), from random bytes and kept in
 * SharedPreferences. Making it starts the app's FirebaseInstanceIdService (action
 * com.google.firebase.INSTANCE_ID_EVENT) so that its onTokenRefresh runs. Push delivery can't be had here.
 */
public class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        Context context = currentApplication();
        String token;
        synchronized (this) {
            token = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            // The library's getToken can give null until its servers answer. Here a token is made
            // at once, so the call never gives null.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit();
        }
        try {
            context.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
        } catch (IllegalStateException | SecurityException e) {
            Log.w("FirebaseInstanceId", "token refresh not delivered", e);
        }
        return token;
    }

    /** The running Application (looked up on each call, never kept): getInstance() takes no Context. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
