/*
 * Keeps the stored push token current: when Firebase reports a refreshed instance token, the new
 * token is written to UserPreferences and then afterTokenRefresh runs, a hook whose body here is
 * empty.
 */
package com.zalvinia.inweigh.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvinia.inweigh.common.UserPreferences;

public class MessagingInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Stores the value from FirebaseInstanceId.getInstance().getToken() in UserPreferences
        // before afterTokenRefresh runs.
        saveToken(FirebaseInstanceId.getInstance().getToken());
        afterTokenRefresh();
    }

    private void saveToken(String refreshedToken) {
        UserPreferences.getInstance().setDeviceToken(refreshedToken);
    }

    public void afterTokenRefresh() {

    }
}
