/*
 * Fetches the Firebase Cloud Messaging registration token asynchronously and reports the outcome
 * to the given listener. The completion callback is registered against the activity, so the Task
 * API drops it when that activity stops.
 */
package com.dralenia.android.incontrol.component;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushHelper {

    public interface OnDeviceTokenRequestListener {
        void onDeviceTokenRequestSuccess(String deviceToken);

        void onDeviceTokenRequestFailure();
    }

    public static void requestDeviceToken(Activity activity, final OnDeviceTokenRequestListener listener) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(activity, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed task and a null result both go to the failure callback, so the
                        // success callback only ever receives a non-null token.
                        String deviceToken = null;
                        if (task.isSuccessful()) {
                            deviceToken = task.getResult();
                        }
                        if (deviceToken != null) {
                            listener.onDeviceTokenRequestSuccess(deviceToken);
                        } else {
                            listener.onDeviceTokenRequestFailure();
                        }
                    }
                });
    }
}
