/*
 * Builds a multipart/form-data body for Volley and passes the raw NetworkResponse, unparsed, to
 * the listener. getBody writes text fields from getParams, then files from getFileParts, which
 * subclasses override. Each part opens with a boundary line, and one closing boundary ends the
 * body. getBodyContentType must name that same boundary, so both read one value that is fixed per
 * instance.
 */
package com.zalvinia.inweigh.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Volley request whose body is multipart/form-data: one text part per entry of getParams(), then
 * one file part per entry of getFileParts(). The raw NetworkResponse goes to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {
    private static final String LINE_END = "\r\n";
    private final Response.Listener<NetworkResponse> listener;
    /**
     * Set once, from the clock in milliseconds, when the object is built, so the header and every
     * body this request builds agree.
     */
    private final String boundary = "InweighBoundary" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, keyed by part name. None by default.
     */
    protected Map<String, FilePart> getFileParts() {
        // Null means no files, and getBody then writes only the text parts and the closing
        // boundary.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a boundary line, a name header, a text type, a blank line
                    // and the value; a null value is sent as an empty string.
                    write(body, "--" + boundary + LINE_END);
                    write(body, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(body, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(body, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            Map<String, FilePart> files = getFileParts();
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    FilePart file = entry.getValue();
                    write(body, "--" + boundary + LINE_END);
                    write(body, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getFileName() + "\"" + LINE_END);
                    // Without a MIME type the part is sent as application/octet-stream.
                    write(body, "Content-Type: " + (file.getMimeType() == null ? "application/octet-stream" : file.getMimeType()) + LINE_END + LINE_END);
                    if (file.getData() != null) {
                        body.write(file.getData());
                    }
                    // Ends the file bytes so that the next boundary begins on its own line.
                    write(body, LINE_END);
                }
            }
            // The trailing "--" marks the end of the body.
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // The exception is only printed, and the bytes already written are still returned.
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private void write(ByteArrayOutputStream body, String text) throws IOException {
        body.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
