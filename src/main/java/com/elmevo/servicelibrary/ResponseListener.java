/*
 * Callbacks for ApiClient.request: onSuccess carries the reply, onFailure a non-success reply, and
 * onError a message.
 */
package com.elmevo.servicelibrary;

import java.util.HashMap;

public interface ResponseListener {

    void onSuccess(String url, HashMap<String, String> params, String response);

    void onFailure(String url, HashMap<String, String> params, String message, Boolean custom);

    void onError(String url, String message);
}
