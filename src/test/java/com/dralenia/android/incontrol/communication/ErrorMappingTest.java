/*
 * Checks CommandManager.getFailedCode and getFailedMessage, which turn a Volley error into a code
 * constant and the message text the screens show. Errors with no response are told apart by type
 * (ParseError) or by their message text (SSL exception names, ConnectException). Errors that carry
 * a NetworkResponse are told apart by HTTP status.
 */
package com.dralenia.android.incontrol.communication;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import java.util.Collections;

import org.junit.Test;

/**
 * How a failed request becomes the error code and message the screens show.
 */
public class ErrorMappingTest {
    /**
     * Builds an error that has only a status code, with an empty body and no headers, so the
     * mapping can depend on nothing but the status.
     */
    private static VolleyError status(int code) {
        return new VolleyError(new NetworkResponse(code, new byte[0], false, 0, Collections.emptyList()));
    }

    /**
     * Checks that the code and the message agree for the same error.
     */
    private static void assertMapped(int code, String message, VolleyError error) {
        assertEquals(code, CommandManager.getFailedCode(error));
        assertEquals(message, CommandManager.getFailedMessage(error));
    }

    @Test
    public void failuresMapToCodesAndMessages() {
        assertMapped(CommandManager.ERROR_RESPONSE, "Server error", new ParseError());
        assertMapped(CommandManager.ERROR_CERTIFICATE, "Invalid SSL certificate",
                new VolleyError("javax.net.ssl.SSLHandshakeException: trust anchor not found"));
        assertMapped(CommandManager.ERROR_CERTIFICATE, "Invalid SSL certificate",
                new VolleyError("javax.net.ssl.SSLPeerUnverifiedException: hostname"));
        assertMapped(CommandManager.ERROR_SERVER_UNREACHABLE, "Server unreachable", new VolleyError("java.net.ConnectException"));
        // 400 maps to forbidden, while 403 falls to the generic server error; 404 has its own code
        // but shares the "Server error" text.
        assertMapped(CommandManager.ERROR_FORBIDDEN, "Access forbidden", status(400));
        assertMapped(CommandManager.ERROR_UNAUTHORIZED, "Authentication error", status(401));
        assertMapped(CommandManager.ERROR_SERVER_URL, "Server error", status(404));
        assertMapped(CommandManager.ERROR_SERVER_ERROR, "Server error", status(403));
        assertMapped(CommandManager.ERROR_SERVER_ERROR, "Server error", status(500));
    }
}
