/*
 * Sends form-encoded POST requests through the shared Volley queue and reports each outcome to a
 * ResponseListener. When the device is offline it either stores the request on the file-cache
 * stack for NetworkReceiver to replay (push mode) or answers from a previously cached response.
 * Online, a JSON reply counts as success only when its SUCCESS or success field is 1. With caching
 * on, that reply is written to the cache and read back decrypted before delivery.
 */
package com.elmevo.servicelibrary;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elmevo.cache.FileCache;
import com.elmevo.config.Messages;
import com.elmevo.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient{

    private static ApiClient instance;
    private static String TAG = "ApiClient";

    /**
     * Created on the first call and shared afterwards; the client keeps no per-request state in
     * fields.
     */
    public static ApiClient getInstance(){
        if(instance == null){
            instance = new ApiClient();
        }

        return instance;
    }

    /**
     * params must be non-null on every call; mode is read only when offline and must then be
     * non-null.
     */
    public void request(final String url, final HashMap<String, String> params, final ResponseListener listener, final String requestTag, final boolean cache, final String mode){
        for(String key : params.keySet()){

        }
        // Offline, a "push" request is stored and pushed on the stack for NetworkReceiver to
        // replay, and the listener gets onError. Any other mode gets the cache lookup below.
        if(!SystemUtils.getInstance().isOnline()){
            if(mode.equalsIgnoreCase("push")) {
                // The params go to a file, and the stack entry maps the url to that file's path.
                String filePath = FileCache.getInstance().storeMap(url, params);
                HashMap<String, String> stack = new HashMap<>();
                stack.put(url, filePath);
                FileCache.getInstance().pushToStack(stack);
                listener.onError(url, Messages.offlineSyncMessage);
                return;
            }
                try {
                    // A cached response is matched by url and params and handed over decrypted.
                    // Any missing file or read failure ends in onError.
                    String cachedFile = FileCache.getInstance().findCachedFile(url, params);
                    if (cachedFile != null) {
                        String decodedResponse = FileCache.getInstance().readDecrypted(cachedFile);
                        listener.onSuccess(url, params, decodedResponse);
                    } else {
                        listener.onError(url, Messages.serverErrorMessage);
                    }
                } catch (Exception e){
                    listener.onError(url, Messages.serverErrorMessage);
                }
        }else{
            // POST request
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Status stays 0 when neither key exists, so a reply without a
                                // status field goes to onFailure; e.g. {"success":1} succeeds and
                                // {"success":0} fails.
                                int responseStatus = 0;
                                String jsonKey = "";
                                JSONObject json = new JSONObject(response);
                                if(json.has("SUCCESS")){
                                    jsonKey = "SUCCESS";
                                    responseStatus = json.optInt(jsonKey, 0);
                                }else if(json.has("success")){
                                    jsonKey = "success";
                                    responseStatus = json.optInt(jsonKey, 0);
                                }
                                if (responseStatus == 1) {
                                    if (cache) {
                                        // The listener receives the text read back from the cache
                                        // file, not the raw reply; when writeToCache returns null,
                                        // no callback is made.
                                        String filePath = FileCache.getInstance().writeToCache(url, params, response);
                                        if (filePath != null) {
                                            String decodedResponse = FileCache.getInstance().readDecrypted(filePath);
                                            listener.onSuccess(url, params, decodedResponse);
                                        }
                                    } else {
                                        listener.onSuccess(url, params, response);
                                    }
                                } else {
                                    // The raw reply body is passed as the message, which
                                    // NetworkReceiver parses for a message field.
                                    listener.onFailure(url, params, response, false);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                listener.onError(url, Messages.serverErrorMessage);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onError(url, Messages.serverErrorMessage);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map as the POST body.
                    return params;
                }
            };

            // A 60-second timeout, zero retries and a backoff multiplier of 1, so each request is
            // tried once.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
            AppController.getInstance().addToRequestQueue(postRequest, requestTag);
        }
    }
}
