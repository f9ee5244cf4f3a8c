/*
 * Replays go through ApiClient with mode push and caching off, and only onSuccess edits the stack.
 * It drops the matching url and deletes its params file, while failures and errors just show a
 * toast and leave the entry for the next broadcast. A replay that finds the device offline again
 * is stored and pushed once more by ApiClient.
 */
package com.elmevo.servicelibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elmevo.cache.FileCache;
import com.elmevo.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On each broadcast, if the device is online, replays every request queued on the file-cache
 * stack. The stack maps a request's url to the file holding that request's params.
 */
public class NetworkReceiver extends BroadcastReceiver implements ResponseListener {

    /**
     * Set on every broadcast and read later by the asynchronous callbacks for toasts and string
     * resources.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if(SystemUtils.getInstance().isOnline()){
           retryPendingRequests();
        }
    }

    private void retryPendingRequests() {
        try {
            if(FileCache.getInstance().getStackPath() != null) {
                HashMap<String, String> stack = FileCache.getInstance().readMap(FileCache.getInstance().getStackPath());
                // Because the stack is read into a map keyed by url, each url holds at most one
                // pending entry here.
                for (Map.Entry<String, String> entry : stack.entrySet()) {
                    System.out.println(entry.getKey() + " : " + entry.getValue());
                    HashMap<String, String> requestParams = FileCache.getInstance().readMap(entry.getValue());
                    // Each entry is sent with its stored params; the reply arrives later, after
                    // the loop has moved on.
                    ApiClient.getInstance().request(entry.getKey(), requestParams, new ResponseListener() {
                        @Override
                        public void onSuccess(String url, HashMap<String, String> params, String response) {
                            NetworkReceiver.this.onSuccess(url, params, response);
                        }

                        @Override
                        public void onFailure(String url, HashMap<String, String> params, String message, Boolean hasCustomMsg) {
                            try {
                                // message is the raw reply body from ApiClient; its message field
                                // is shown, and the no-connection text is used when the field is
                                // absent or the body is not JSON.
                                JSONObject object = new JSONObject(message);
                                message = object.optString("message", context.getString(R.string.no_connection));
                                NetworkReceiver.this.onFailure(url, params, message, hasCustomMsg);
                            } catch (JSONException e) {
                                message = context.getString(R.string.no_connection);
                                NetworkReceiver.this.onFailure(url, params, message, hasCustomMsg);
                            }
                        }

                        @Override
                        public void onError(String url, String message) {
                            NetworkReceiver.this.onError(url, message);
                        }
                    }, "NetworkReceiver", false, "push");
                }
            }
        }catch (Exception e){
            e.getMessage();
        }
    }

    @Override
    public void onSuccess(String url, HashMap<String, String> params, String response) {
        Toast.makeText(context, "Ok-->"+url, Toast.LENGTH_SHORT).show();
        // A success clears only the replayed request's entry: it is removed, the stack is saved,
        // and the entry's params file is deleted. The other entries stay for their own replies.
        if(FileCache.getInstance().getStackPath() != null) {
            // The stack is read from its file again because other replies may have removed entries
            // since the replay started.
            HashMap<String, String> stack = FileCache.getInstance().readMap(FileCache.getInstance().getStackPath());
            // Iterate over a copy so entries can be removed from the stack inside the loop
            for (Map.Entry<String, String> entry : new HashMap<>(stack).entrySet()) {
                if (!entry.getKey().equals(url)) continue;
                System.out.println(entry.getKey() + " : " + entry.getValue());
                stack.remove(entry.getKey());
                // Saved right after each removal, so the file matches the in-memory map before the
                // params file is deleted.
                FileCache.getInstance().saveStack(stack, false);
                if (SystemUtils.getInstance().fileExists(entry.getValue())) {
                    SystemUtils.getInstance().deleteFile(entry.getValue());
                }
            }
        }
    }

    @Override
    public void onFailure(String url, HashMap<String, String> params, String message, Boolean hasCustomMsg) {
        // Nothing is removed here, so the request stays queued and is replayed on the next online
        // broadcast.
        Toast.makeText(context, "False-->"+message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String url, String message) {
        Toast.makeText(context, "False-->"+message, Toast.LENGTH_SHORT).show();
    }
}
