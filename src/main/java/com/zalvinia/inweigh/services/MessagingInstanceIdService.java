package com.zalvinia.inweigh.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvinia.inweigh.common.UserPreferences;

public class MessagingInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void a() {
        super.a();
        // Stores the value from FirebaseInstanceId.a().d() in UserPreferences before
        // afterTokenRefresh runs.
        saveToken(FirebaseInstanceId.a().d());
        afterTokenRefresh();
    }

    private void saveToken(String refreshedToken) {
        UserPreferences.getInstance().setDeviceToken(refreshedToken);
    }

    /**
     * Empty hook, public so a subclass can override it.
     */
    public void afterTokenRefresh() {

    }
}
