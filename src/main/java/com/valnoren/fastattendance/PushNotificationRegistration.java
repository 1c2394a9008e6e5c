/*
 * Registers a device's push token with a backend through the generated PushNotificationApi in two
 * asynchronous steps: obtain a registration id, then register the device with that id, its tags
 * and the token. The id is cached in the private "UserInfo" preferences under "registrationId", so
 * once one request succeeds, later calls skip the first network call. Results reach the caller
 * only through the listener interfaces declared at the end.
 */
package com.valnoren.fastattendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.PushNotificationApi;
import io.swagger.client.model.DeviceHandleBindingModel;
import io.swagger.client.model.DeviceTokenBindingModel;

import java.util.List;
import java.util.Map;

public class PushNotificationRegistration {
     Context mContext;
     /**
      * One API client per instance, built with its default constructor when this object is
      * created.
      */
     PushNotificationApi api = new PushNotificationApi();
    public PushNotificationRegistration(Context context){
        mContext = context;
    }

    /**
     * Returns before the registration finishes; the outcome arrives through completionListener,
     * and the final parameters are captured by the nested callbacks that run later.
     */
    public void registerWithDeviceToken(final String deviceToken, final List<String> tags,final RegisterWithDeviceTokenHandlerListener completionListener){
        retrieveOrRequestRegistrationIdWithDeviceToken(deviceToken,new RetrieveOrRequestRegistrationIdWithDeviceTokenListener() {
            @Override
            public void completionWithError(String errorMessage) {
                completionListener.completionWithError(errorMessage);
            }

            @Override
            public void completion(String registrationId) {

                // Builds the request body with the platform fixed to ANDROID and the registration
                // id produced by the first step.
                DeviceTokenBindingModel deviceRegistration = new DeviceTokenBindingModel();
                deviceRegistration.setPlatform(DeviceTokenBindingModel.PlatformEnum.ANDROID);
                deviceRegistration.setRegistrationId(registrationId);
                deviceRegistration.setTags(tags);
                deviceRegistration.setToken(deviceToken);
                Log.d("json",deviceRegistration.toString());

                try {
                    api.pushNotificationRegisterDeviceAsync( deviceRegistration,new ApiCallback<String>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Only the exception message is passed on; the status code and headers
                            // are dropped.
                            completionListener.completionWithError(e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The response body is ignored; success only signals completion to the
                            // caller.
                            completionListener.completion();

                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
                } catch (ApiException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public void retrieveOrRequestRegistrationIdWithDeviceToken(String deviceToken, final RetrieveOrRequestRegistrationIdWithDeviceTokenListener completionListener) {


        SharedPreferences settings = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The editor is created up front and made final so the success callback below can save the
        // new id.
        final SharedPreferences.Editor editor = settings.edit();
        String registrationId = settings.getString("registrationId", "");

        // A stored non-empty id completes immediately on the calling thread; a missing key yields
        // the default "" and triggers a request to create a device handle from deviceToken.
        if (!registrationId.equals("")) {
            // ... Registration Id available, pass it through the completion.
            completionListener.completion( registrationId );

        } else {
            // Registration Id not available, obtain one from the API.
            DeviceHandleBindingModel deviceHandle = new DeviceHandleBindingModel ();
            deviceHandle.setHandle(deviceToken);


            try {
                api.pushNotificationCreateDeviceHandle_0Async( deviceHandle, new ApiCallback<String> () {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        completionListener.completionWithError(e.getMessage());

                    }

                    @Override
                    public void onSuccess(String result, int statusCode, Map<String, List<String>> responseHeaders) {
                        // Save in the App Settings for the next run to reuse.
                        editor.putString("registrationId", result);
                        // commit stores the server's response as the registration id before
                        // completion runs, so a later call for the same context finds it cached.
                        editor.commit();

                        // Pass the Registration Id through completion.
                        completionListener.completion( result );
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
                // A request that cannot be started is reported through the same error callback as
                // a failed response.
                completionListener.completionWithError(e.getMessage());
            }

        }
    }




    /**
     * Outcome of the whole registration: an error message, or completion with no payload.
     */
    interface RegisterWithDeviceTokenHandlerListener {
        void completionWithError(String err);
        void completion();
    }
    /**
     * Outcome of the first step: an error message, or the registration id to use.
     */
    interface RetrieveOrRequestRegistrationIdWithDeviceTokenListener{
        void completionWithError(String err);
        void completion(String rid);
    }
}
