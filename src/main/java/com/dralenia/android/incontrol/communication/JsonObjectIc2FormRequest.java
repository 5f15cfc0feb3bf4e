package com.dralenia.android.incontrol.communication;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sends each key of data as a form field, "application/x-www-form-urlencoded", and reads a JSON
 * object back. Headers as in Ic2JsonObjectRequest.
 */
public class JsonObjectIc2FormRequest extends Ic2JsonObjectRequest {
    private final JSONObject data;

    public JsonObjectIc2FormRequest(int method, String url, String accessToken, JSONObject data,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, accessToken, null, data, listener, errorListener);
    }

    public JsonObjectIc2FormRequest(int method, String url, String accessToken, String otpCode, JSONObject data,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The JSON body of the parent is left empty; getBody sends the form instead.
        super(method, url, accessToken, otpCode, null, listener, errorListener);
        this.data = data;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    /**
     * Fields go in the key order of data, e.g. "username=a%40b.c&grant_type=password".
     */
    @Override
    public byte[] getBody() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = data.keys();

        try {
            while (keys.hasNext()) {
                String key = keys.next();

                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, getParamsEncoding()));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(data.opt(key)), getParamsEncoding()));
            }
            return sb.toString().getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), e);
        }
    }
}
