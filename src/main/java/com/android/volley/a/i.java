package com.android.volley.a;

import com.android.volley.k;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class i extends com.android.volley.i {
    /**
     * Cleared in d(), so any response delivered after that is dropped.
     */
    private k.b<String> a;

    @Override
    protected void b(Object response) {
        d((String) response);

    }

    public i(int type,String url, k.b<String> listener, k.a errorListener) {
        super(type,url, errorListener);
        this.a = listener;
    }

    @Override
    protected void d() {
        super.d();
        a = null;
    }

    protected void d(String response) {
        k.b<String> listener = a;
        // The listener is null once d() has run.
        if (listener != null)
            listener.a(response);
    }

    @Override
    protected k<String> a(com.android.volley.h response) {
        String parsed;
        try {
            // If the name from e.a(response.c) is not a supported charset, the platform default
            // charset is used.
            parsed = new String(response.b, e.a(response.c));
        } catch (UnsupportedEncodingException ex) {
            parsed = new String(response.b);
        }
        return k.a(parsed, e.a(response));
    }



}
