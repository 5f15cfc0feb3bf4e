/*
 * Builds the two request types without sending them and inspects what Volley would send: body
 * bytes, content type and headers. JsonObjectIc2FormRequest turns a JSONObject into a URL-encoded
 * form body, and Ic2JsonObjectRequest sends the JSONObject as JSON text. In both, a token becomes
 * a "Bearer" Authorization header and an OTP becomes an X-OTP header; with neither, the header map
 * is empty.
 */
package com.dralenia.android.incontrol.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bodies and headers of Ic2JsonObjectRequest and JsonObjectIc2FormRequest.
 */
@RunWith(RobolectricTestRunner.class)
public class Ic2RequestTest {
    /**
     * Used only to construct requests; nothing is sent to it.
     */
    private static final String URL = "https://appliance.example/api/oauth2/token";

    @Test
    public void formRequestSendsFormFieldsAndOtpHeader() throws Exception {
        JSONObject data = new JSONObject();
        data.put("username", "a@b.c");
        // A space, '&' and '=' show the form encoding: space becomes '+', '&' becomes %26 and '='
        // becomes %3D, and the '@' in the username becomes %40; fields appear in the order they
        // were put.
        data.put("password", "p w&=");
        data.put("grant_type", "password");

        // This form takes an OTP after the token; with a null token, X-OTP is the only header, as
        // the size check below confirms.
        JsonObjectIc2FormRequest request = new JsonObjectIc2FormRequest(Request.Method.POST, URL, null, "123456", data, null, null);

        assertEquals("username=a%40b.c&password=p+w%26%3D&grant_type=password",
                new String(request.getBody(), StandardCharsets.UTF_8));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", request.getBodyContentType());
        Map<String, String> headers = request.getHeaders();
        assertEquals(1, headers.size());
        assertEquals("123456", headers.get("X-OTP"));
    }

    @Test
    public void formRequestSendsBearerTokenWithoutOtp() throws Exception {
        JSONObject data = new JSONObject();
        data.put("suspend", "true");

        // This form has no OTP argument, so only the Authorization header is expected.
        JsonObjectIc2FormRequest request = new JsonObjectIc2FormRequest(Request.Method.POST, URL, "AT1", data, null, null);

        assertEquals("suspend=true", new String(request.getBody(), StandardCharsets.UTF_8));
        assertEquals("Bearer AT1", request.getHeaders().get("Authorization"));
        assertFalse(request.getHeaders().containsKey("X-OTP"));
    }

    @Test
    public void jsonRequestSendsJsonAndOnlyTheGivenHeaders() throws Exception {
        JSONObject body = new JSONObject();
        body.put("device_id", "d1");

        Ic2JsonObjectRequest withToken = new Ic2JsonObjectRequest(Request.Method.PUT, URL, "AT1", body, null, null);
        assertEquals(body.toString(), new String(withToken.getBody(), StandardCharsets.UTF_8));
        assertTrue(withToken.getBodyContentType().startsWith("application/json"));
        assertEquals(1, withToken.getHeaders().size());
        assertEquals("Bearer AT1", withToken.getHeaders().get("Authorization"));

        Ic2JsonObjectRequest withOtp = new Ic2JsonObjectRequest(Request.Method.POST, URL, null, "654321", body, null, null);
        assertEquals(1, withOtp.getHeaders().size());
        assertEquals("654321", withOtp.getHeaders().get("X-OTP"));

        // With a null token, OTP and body, there are no headers and getBody returns null; the
        // token here sits only in the query string and adds no header.
        Ic2JsonObjectRequest neither = new Ic2JsonObjectRequest(Request.Method.GET, URL + "?access_token=AT1", null, null, null, null);
        assertTrue(neither.getHeaders().isEmpty());
        assertNull(neither.getBody());
    }
}
