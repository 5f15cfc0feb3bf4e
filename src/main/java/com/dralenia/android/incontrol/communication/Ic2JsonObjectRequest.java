/*
 * Extends Volley's JsonObjectRequest only to add headers; the body and the response parsing stay
 * the parent's, and getHeaders builds its map from the two fields when asked.
 */
package com.dralenia.android.incontrol.communication;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request that sends the access token as "Authorization: Bearer" and the OTP code as
 * "X-OTP", each only when given. A null body sends none.
 */
public class Ic2JsonObjectRequest extends JsonObjectRequest {
    private final String accessToken;
    private final String otpCode;

    public Ic2JsonObjectRequest(int method, String url, String accessToken, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The shorter form sends no OTP header.
        this(method, url, accessToken, null, jsonRequest, listener, errorListener);
    }

    public Ic2JsonObjectRequest(int method, String url, String accessToken, String otpCode, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.accessToken = accessToken;
        this.otpCode = otpCode;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Without a token a fresh empty map is used, so a request with neither value adds no
        // headers; the OTP header then goes into whichever map was chosen.
        Map<String, String> headers = (accessToken != null) ? CommandManager.getAuthorizationHeader(accessToken) : new HashMap<>();

        if (otpCode != null) {
            headers.put("X-OTP", otpCode);
        }
        return headers;
    }
}
