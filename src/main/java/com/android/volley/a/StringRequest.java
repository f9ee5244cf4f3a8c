package com.android.volley.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends Request<String> {
    /**
     * Cleared in cancel(), so any response delivered after that is dropped.
     */
    private Response.Listener<String> listener;

    @Override
    protected void deliverResponse(String response) {
        notifyListener(response);

    }

    public StringRequest(int type,String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(type,url, errorListener);
        this.listener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        listener = null;
    }

    protected void notifyListener(String response) {
        Response.Listener<String> listener = this.listener;
        // The listener is null once cancel() has run.
        if (listener != null)
            listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // If the name from HttpHeaderParser.parseCharset(response.headers) is not a supported
            // charset, the platform default charset is used.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException ex) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }



}
