/*
 * Reacts to Firebase instance ID token refreshes by fetching the current token, logging it and
 * storing it in the private "UserInfo" preferences under "deviceToken". A separate helper passes a
 * token to PushNotificationRegistration with an empty tag list and callbacks that do nothing.
 */
package com.valnoren.fastattendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("Token", "Refreshed token: " + refreshedToken);
        saveToken(refreshedToken);

    }

    void saveToken(String token){
        SharedPreferences.Editor editor =
                getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        editor.putString("deviceToken",token);
        // commit writes synchronously and returns only after the value is stored, unlike apply.
        editor.commit();

    }
    void sendRegistrationToServer(String token){
         // Both listener methods are empty, so the outcome of the registration is not reported
         // anywhere.
         new PushNotificationRegistration(this.getApplicationContext())
                 .registerWithDeviceToken(token, new ArrayList<String>()
                         , new PushNotificationRegistration.RegisterWithDeviceTokenHandlerListener() {
                             @Override
                             public void completionWithError(String errorMessage) {
                             }

                             @Override
                             public void completion() {
                             }
                         });
    }
}
