/*
 * Wraps the app's REST calls in a process-wide singleton that builds Volley JSON requests, adds
 * them to the current request queue, and turns each reply or VolleyError into a call on a small
 * per-operation listener interface. Login-related requests carry loginTag and data requests carry
 * mainTag, so cancelLoginRequests and cancelMainRequests can drop each family separately on
 * whichever queue is selected at the time. Most methods follow one path: an optional DemoData
 * short-circuit, a URL built with String.format from domain, ids and access token, a response
 * handler that checks the body and often resp_code, and an error handler that maps the failure
 * through getFailedCode and getFailedMessage. Several login paths chain two requests, first to an
 * identity service and then to the token endpoint, before the LoginListener hears a result.
 * getInstance(Context) must run once before the no-argument getInstance returns anything but null.
 */
package com.dralenia.android.incontrol.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Config;
import com.dralenia.android.incontrol.component.DateHelper;
import com.dralenia.android.incontrol.component.Ic2Client;
import com.dralenia.android.incontrol.component.Ic2ClientList;
import com.dralenia.android.incontrol.component.Ic2Device;
import com.dralenia.android.incontrol.component.Ic2DeviceList;
import com.dralenia.android.incontrol.component.Ic2EventList;
import com.dralenia.android.incontrol.component.Ic2FavoriteGroupList;
import com.dralenia.android.incontrol.component.Ic2Group;
import com.dralenia.android.incontrol.component.Ic2GroupList;
import com.dralenia.android.incontrol.component.Ic2LanInterface;
import com.dralenia.android.incontrol.component.Ic2Organization;
import com.dralenia.android.incontrol.component.Ic2PushSettingsMap;
import com.dralenia.android.incontrol.component.Ic2PushSettingsOrganizationMap;
import com.dralenia.android.incontrol.component.Ic2ReaderEvent;
import com.dralenia.android.incontrol.component.Ic2WanInterface;
import com.dralenia.android.incontrol.component.JSONObjectHelper;
import com.dralenia.android.incontrol.component.UserInfo;
import com.dralenia.android.incontrol.component.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dralenia.android.incontrol.component.JSONObjectHelper.getArray;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getBoolean;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getDate;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getDouble;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getInt;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getJSONResponse;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getObject;
import static com.dralenia.android.incontrol.component.JSONObjectHelper.getString;

public class CommandManager {
    private static final boolean DELETE_REQUEST_WITH_BODY = false;
    private static final boolean IGNORE_CLIENT_WITHOUT_MAC = false;

    /**
     * Failure codes passed as the int argument of the listeners' onFailed. getFailedCode produces
     * only ERROR_RESPONSE, ERROR_CERTIFICATE, ERROR_SERVER_UNREACHABLE, ERROR_FORBIDDEN,
     * ERROR_SERVER_URL, ERROR_UNAUTHORIZED and ERROR_SERVER_ERROR; the other codes are set
     * directly by individual handlers, such as the OTP codes in the login paths or
     * ERROR_RESULT_NOT_READY in getDeviceDetails.
     */
    public static final int ERROR_NA = 0;
    public static final int ERROR_RESPONSE = 1;
    public static final int ERROR_SERVER_UNREACHABLE = 2;
    public static final int ERROR_CERTIFICATE = 3;
    public static final int ERROR_FORBIDDEN = 4;
    public static final int ERROR_SERVER_ERROR = 5;
    public static final int ERROR_SERVER_URL = 6;
    public static final int ERROR_UNAUTHORIZED = 7;
    public static final int ERROR_OTP_REQUIRED = 8;
    public static final int ERROR_OTP_INVALID = 9;
    public static final int ERROR_RESULT_NOT_READY = 10;
    public static final int ERROR_CANCELLED = 11;
    public static final int ERROR_INVALID_USER = 12;
    public static final int ERROR_FAILED = 13;

    /**
     * Receives the four sign-in switches read by getLoginCapabilities; any switch the server
     * leaves out arrives as false.
     */
    public interface LoginCapabilitiesListener {
        void onSuccess(boolean userPasswordSignInEnabled,
                       boolean googleSignInEnabled,
                       boolean appleSignInEnabled,
                       boolean azureSignInEnabled);

        void onFailed(int code, String message);
    }

    /**
     * Result of the login flows; when success comes through createLoginRequest, expiresIn is above
     * zero and accessToken is non-null, while refreshToken and idToken may still be null.
     */
    public interface LoginListener {
        void onSuccess(String accessToken, String refreshToken, String idToken, int expiresIn);

        void onFailed(int code, String message);
    }

    /**
     * refCode is the referenceCode of a successful reset reply and is null when the server omits
     * that field.
     */
    public interface ResetPasswordListener {
        void onSuccess(String refCode);

        void onFailed(int code, String message);
    }

    public interface UserInfoListener {
        void onSuccess(UserInfo userInfo);

        void onFailed(int code, String msg);
    }

    public interface FavoriteGroupsListener {
        void onSuccess(Ic2FavoriteGroupList groupList);

        void onFailed(int code, String msg);
    }

    /**
     * Told by processUntrustedConnectionError when a data request fails with a certificate error;
     * the login, capability and reset-password requests do not report through it.
     */
    public interface UnsafeConnectionListener {
        void onUnsafeConnectionConnected();
    }

    public interface OrganizationNamesListener {
        void onSuccess(ArrayList<Ic2Organization> organizations);

        void onFailed(int code, String msg);
    }

    /**
     * totalCount is the organization-wide client_count read by getGroupList, 0 when the reply
     * lacks it, not a sum over the groups.
     */
    public interface GroupListListener {
        void onSuccess(Ic2GroupList groupList, int totalCount);

        void onFailed(int code, String msg);
    }

    public interface CommandGenericListener {
        void onSuccess();

        void onFailed(int code, String msg);
    }

    public interface DeviceListListener {
        void onSuccess(Ic2DeviceList deviceList);

        void onFailed(int code, String msg);
    }

    /**
     * Both maps are keyed by ids from the reply, WAN entries by interface id and LAN entries by
     * VLAN id, and are empty rather than null when the device has none.
     */
    public interface DeviceDetailsListener {
        void onSuccess(Ic2Device device,
                       ArrayMap<Integer, Ic2WanInterface> wanInterfaces,
                       ArrayMap<Integer, Ic2LanInterface> lanInterfaces);

        void onFailed(int code, String msg);
    }

    public interface ClientIdListListener {
        void onSuccess(ArrayList<String> idList);

        void onFailed(int code, String msg);
    }

    /**
     * The list keeps reply order and the map returns the same client objects by client id, so a
     * change made through one is seen through the other.
     */
    public interface DeviceClientListListener {
        void onSuccess(Ic2ClientList clients, ArrayMap<String, Ic2Client> map);

        void onFailed(int code, String msg);
    }

    /**
     * fromTime and toTime echo the bounds passed to the request method, so the caller can match a
     * reply to the query that produced it.
     */
    public interface EventLogsListener {
        void onSuccess(Ic2EventList eventList, long fromTime, long toTime);

        void onFailed(int code, String msg);
    }

    public interface DeviceFeaturesListener {
        void onSuccess(ArrayList<Ic2Device.Feature> features);

        void onFailed(int code, String msg);
    }

    /**
     * lastEnabled in onFailed is the state to fall back to: the opposite of the requested value
     * for setDeviceRemoteAssistance, and false for the status query.
     */
    public interface DeviceRemoteAssistanceListener {
        void onSuccess(boolean enabled);

        void onFailed(boolean lastEnabled, int code, String msg);
    }

    /**
     * Same fallback rule as remote assistance: on failure lastEnabled is the opposite of the value
     * setDeviceWLANEnable was asked to apply.
     */
    public interface DeviceWlanListener {
        void onSuccess(boolean enabled);

        void onFailed(boolean lastEnabled, int code, String msg);
    }

    /**
     * onFailed carries the mapped code plus the server's resp_code and message when the reply had
     * them; on transport errors the result code is null.
     */
    public interface RegisterPushDeviceListener {
        void onSuccess(String userId, String appVersion, String type, String name, boolean isActive);

        void onFailed(int code, String resultCode, String description);
    }

    /**
     * registered tells whether the given registration token appears among the user's push devices;
     * a reply that cannot be read also yields false.
     */
    public interface GetPushDevicesListener {
        void onSuccess(boolean registered);

        void onFailed(int code, String resultCode, String description);
    }

    public interface GetPushSettingsListener {
        void onSuccess(Ic2PushSettingsOrganizationMap settings);

        void onFailed(int code, String resultCode, String description);
    }

    private static final String tag = "InControl";
    /**
     * Set once by the first getInstance(Context) and kept for the life of the process.
     */
    private static CommandManager mInstance;
    /**
     * App URI scheme from string resources, prefixed to the redirect URLs built by
     * getDraleniaIDRedirectURL.
     */
    private final String uriScheme;
    /**
     * queue points at one of these two and is the queue every request method adds to and the
     * cancel methods act on; switching it does not move requests already waiting on the other
     * queue.
     */
    private final RequestQueue defaultQueue;
    private final RequestQueue trustAllQueue;
    private RequestQueue queue;
    /**
     * Tags separating login requests from data requests so each group can be cancelled on its own.
     */
    private final Object loginTag = new Object();
    private final Object mainTag = new Object();
    /**
     * Optional sink for certificate failures; while null, such failures are reported only through
     * each call's own listener.
     */
    private UnsafeConnectionListener listener = null;

    /**
     * Detects TLS failures by the text of the Volley error message; when Volley wraps a cause, the
     * message starts with that cause's class name. A null message or any other wording counts as
     * not a certificate error.
     */
    private static boolean isCertificateError(VolleyError error) {
        String message = error.getMessage();

        return (message != null) &&
                (message.startsWith("javax.net.ssl.SSLHandshakeException") ||
                 message.startsWith("javax.net.ssl.SSLPeerUnverifiedException"));
    }

    /**
     * Maps a Volley failure to an ERROR_ code in a fixed order: parse error first, then a
     * certificate error by message, then no HTTP reply at all, then the HTTP status. The
     * certificate test must come before the networkResponse test, because a failed handshake has
     * no reply and would otherwise read as unreachable.
     */
    static int getFailedCode(VolleyError error) {
        if (error instanceof ParseError) {
            return ERROR_RESPONSE;
        } else if (isCertificateError(error)) {
            return ERROR_CERTIFICATE;
        } else if (error.networkResponse == null) {
            return ERROR_SERVER_UNREACHABLE;
        } else {
            // For example a 400 reply gives ERROR_FORBIDDEN, 404 gives ERROR_SERVER_URL, 401 gives
            // ERROR_UNAUTHORIZED, and any other status such as 403 or 500 falls to
            // ERROR_SERVER_ERROR.
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return ERROR_FORBIDDEN;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return ERROR_SERVER_URL;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return ERROR_UNAUTHORIZED;
                default:
                    return ERROR_SERVER_ERROR;
            }
        }
    }

    /**
     * Fixed English text for the code from getFailedCode; ERROR_SERVER_URL and ERROR_RESPONSE from
     * a parse error both fall to the generic Server error text.
     */
    static String getFailedMessage(VolleyError error) {
        switch (getFailedCode(error)) {
            case ERROR_SERVER_UNREACHABLE:
                return "Server unreachable";
            case ERROR_FORBIDDEN:
                return "Access forbidden";
            case ERROR_CERTIFICATE:
                return "Invalid SSL certificate";
            case ERROR_UNAUTHORIZED:
                return "Authentication error";
            default:
                return "Server error";
        }
    }

    private SSLContext createTrustAllSslContext() {
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] { new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String type) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String type) {

                }
            }}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            sslContext = null;
        }

        return sslContext;
    }

    /**
     * Builds both request queues up front from the Context, so setTrustAllCertificates later only
     * swaps a reference; the default queue uses the platform's default HTTPS socket factory.
     */
    private CommandManager(Context context) {
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext sslContext = createTrustAllSslContext();
        SSLSocketFactory trustAllFactory = (sslContext != null) ? sslContext.getSocketFactory() : null;

        defaultQueue = Volley.newRequestQueue(context, new HurlStack(null, defaultFactory));
        trustAllQueue = Volley.newRequestQueue(context, new HurlStack(null, trustAllFactory) {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

                return connection;
            }
        });
        // Read once from string resources, so the Context is needed only during construction.
        this.uriScheme = context.getResources().getString(R.string.app_scheme);
        // Requests go to the default queue until setTrustAllCertificates(true) is called.
        this.queue = defaultQueue;
    }

    /**
     * Affects only requests added after the switch, and the cancel methods then reach only the
     * newly selected queue.
     */
    public void setTrustAllCertificates(boolean trustAll) {
        queue = (trustAll) ? trustAllQueue : defaultQueue;
    }

    public void setUnsafeConnectionListener(UnsafeConnectionListener l) {
        listener = l;
    }

    /**
     * Called by the data-request error handlers before they report failure, so the
     * UnsafeConnectionListener hears about a certificate error before the call-specific onFailed.
     */
    private void processUntrustedConnectionError(VolleyError error) {
        if (listener != null && isCertificateError(error)) {
            listener.onUnsafeConnectionConnected();
        }
    }

    /**
     * Creates the singleton on first use; later calls ignore the passed Context and return the
     * existing instance.
     */
    public static CommandManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new CommandManager(context);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(Context) has run once, so callers without a Context depend on
     * that earlier call.
     */
    public static CommandManager getInstance() {
        return mInstance;
    }

    /**
     * Cancels only loginTag requests sitting on the currently selected queue.
     */
    public void cancelLoginRequests() {
        queue.cancelAll(loginTag);
    }

    /**
     * Cancels only mainTag requests on the current queue; a retry already posted by
     * getDeviceDetails polling is a Runnable, not a request, so it still runs later.
     */
    public void cancelMainRequests() {
        queue.cancelAll(mainTag);
    }

    /**
     * Reads the server's sign-in settings without any token; success needs resp_code SUCCESS in
     * the body.
     */
    public void getLoginCapabilities(String domain,
                                     LoginCapabilitiesListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/api/system/ic2_sign_in_settings", domain);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    if (response != null) {
                        String respCode = getString(response, "resp_code", null);
                        JSONObject data = JSONObjectHelper.getObject(response, "data");
                        boolean localUserSignInEnabled = JSONObjectHelper.getBoolean(data, "local_user_sign_in_enabled", false);
                        boolean googleSignInEnabled = JSONObjectHelper.getBoolean(data, "google_sign_in_enabled", false);
                        boolean appleSignInEnabled = JSONObjectHelper.getBoolean(data, "apple_sign_in_enabled", false);
                        boolean azureSignInEnabled = JSONObjectHelper.getBoolean(data, "azure_sign_in_enabled", false);

                        // A body that lacks resp_code SUCCESS is reported as ERROR_RESPONSE, even
                        // when the sign-in flags themselves were present.
                        if ("SUCCESS".equals(respCode)) {
                            listener.onSuccess(localUserSignInEnabled, googleSignInEnabled, appleSignInEnabled, azureSignInEnabled);
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Error loading response");
                        }
                    } else {
                        listener.onFailed(ERROR_RESPONSE, "Missing response");
                    }
                },
                error -> listener.onFailed(getFailedCode(error), getFailedMessage(error)));

        request.setTag(loginTag);
        queue.add(request);
    }

    /**
     * Password login by one of two routes: with draleniaIDDomain set, the credentials go to the
     * identity service first and its access token is then exchanged at the token endpoint by
     * draleniaIDLogin; otherwise they go straight to /api/oauth2/token with grant_type password.
     */
    public void usernameLogin(String domain,
                              String draleniaIDDomain,
                              String draleniaIDClientId,
                              String draleniaIDClientSecret,
                              String clientId,
                              String clientSecret,
                              String username,
                              String password,
                              String otpCode,
                              LoginListener listener) {
        // When DemoData reports it handled the login, no request is sent.
        if (DemoData.processLogin(username, password, listener)) {
            return;
        }

        if (draleniaIDDomain != null) {
            String url = String.format(Locale.ENGLISH, "https://%s/peplinkid-service/internal/%s/api/login",
                    draleniaIDDomain,
                    Config.DRALENIA_ID_API_VERSION.getPath());
            JSONObject data = new JSONObject();

            try {
                data.put("email", username);
                data.put("password", password);

                // Version V1 of the identity API takes only email and password; later versions
                // also expect the identity client id and secret in the body.
                if (Config.DRALENIA_ID_API_VERSION != Config.DraleniaIDApiVersion.V1) {
                    data.put("client_id", draleniaIDClientId);
                    data.put("client_secret", draleniaIDClientSecret);
                }
            } catch (JSONException ignored) {
            }

            // useJsonRequest false sends this body as a form; otpCode travels only with this first
            // request, since the exchange step passes null.
            draleniaIDLogin(url, data, domain, clientId, clientSecret, otpCode, false, listener);
        } else {
            String url = String.format(Locale.ENGLISH, "https://%s/api/oauth2/token", domain);
            JSONObject data = new JSONObject();

            try {
                data.put("username", username);
                data.put("password", password);
                data.put("grant_type", "password");
                data.put("client_id", clientId);
                data.put("client_secret", clientSecret);
            } catch (JSONException ignored) {
            }

            // createLoginRequest already tags the request with loginTag, so it can be cancelled
            // with cancelLoginRequests.
            queue.add(createLoginRequest(url, data, otpCode, listener));
        }
    }

    /**
     * First step of the two-step login: posts data to url, and on a reply holding an access token
     * queues a second request that trades that token at domain's /api/oauth2/token with grant_type
     * dralenia_id. On success the LoginListener hears from the second request; an OTP challenge or
     * any failure in this step reaches it from here.
     */
    private void draleniaIDLogin(String url,
                                JSONObject data,
                                String domain,
                                String clientId,
                                String clientSecret,
                                String otpCode,
                                boolean useJsonRequest,
                                LoginListener loginListener) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // V1 replies name the field accessToken and other versions access_token; reading
                // the wrong key would turn every successful reply into a failure.
                String accessTokenKey = Config.DRALENIA_ID_API_VERSION == Config.DraleniaIDApiVersion.V1 ?
                        "accessToken" : "access_token";
                String accessToken = getString(response, accessTokenKey, null);

                if (accessToken != null) {
                    String url = String.format(Locale.ENGLISH, "https://%s/api/oauth2/token", domain);
                    JSONObject data = new JSONObject();

                    try {
                        data.put("access_token", accessToken);
                        data.put("grant_type", "dralenia_id");
                        data.put("client_id", clientId);
                        data.put("client_secret", clientSecret);
                    } catch (JSONException ignored) {

                    }

                    // No OTP code on the exchange, since it went with the identity step; the final
                    // result reaches loginListener through createLoginRequest.
                    queue.add(createLoginRequest(url, data, null, loginListener));
                } else {
                    // A successful HTTP reply without the token is reported as a response error,
                    // not as an HTTP failure.
                    loginListener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean otpRequired = false;
                boolean otpInvalid = false;

                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    Map<String, String> headers = error.networkResponse.headers;

                    // The identity service signals two-factor state through an X-OTP header on a
                    // 401 reply: required when a code must be supplied, invalid when the supplied
                    // one was wrong. X-OTP headers on other status codes are ignored.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && headers != null) {
                        otpRequired = "required".equals(headers.get("X-OTP"));
                        otpInvalid = "invalid".equals(headers.get("X-OTP"));
                    }
                }

                // OTP outcomes are checked before the generic mapping, which would otherwise
                // report both as ERROR_UNAUTHORIZED.
                if (otpRequired) {
                    loginListener.onFailed(ERROR_OTP_REQUIRED, "Two factor authentication required");
                } else if (otpInvalid) {
                    loginListener.onFailed(ERROR_OTP_INVALID, "Two factor authentication incorrect");
                } else {
                    loginListener.onFailed(getFailedCode(error), getFailedMessage(error));
                }
            }
        };

        JsonObjectRequest request;

        // Token logins send the body as JSON and password logins as a form; both carry the OTP
        // code and are tagged loginTag below.
        if (useJsonRequest) {
            request = new Ic2JsonObjectRequest(Request.Method.POST, url, null, otpCode, data, listener, errorListener);
        } else {
            request = new JsonObjectIc2FormRequest(Request.Method.POST, url, null, otpCode, data, listener, errorListener);
        }

        request.setTag(loginTag);
        queue.add(request);
    }

    /**
     * Which third-party token tokenLogin carries; it picks both the grant type sent to the
     * identity service and the direct endpoint used without one.
     */
    public enum TokenType {
        Google,
        Apple
    }

    /**
     * Social login with the same two routes as usernameLogin: through the identity service when
     * draleniaIDDomain is set, otherwise straight to the service's google_auth or apple_auth
     * endpoint. Unlike usernameLogin it has no DemoData short-circuit.
     */
    public void tokenLogin(String domain,
                           String draleniaIDDomain,
                           String draleniaIDClientId,
                           String draleniaIDClientSecret,
                           String clientId,
                           String clientSecret,
                           TokenType tokenType,
                           String tokenValue,
                           String idTokenValue,
                           String otpCode,
                           LoginListener listener) {
        JSONObject data = new JSONObject();

        if (draleniaIDDomain != null) {
            String url = String.format(Locale.ENGLISH, "https://%s/peplinkid-service/internal/%s/api/token",
                    draleniaIDDomain,
                    Config.DRALENIA_ID_API_VERSION.getPath());
            String grantType = null;

            try {
                // Google maps to grant type google and Apple to firebase; any other tokenType
                // sends no grant_type at all.
                if (tokenType == TokenType.Google) {
                    grantType = "google";
                } else if (tokenType == TokenType.Apple) {
                    grantType = "firebase";
                }

                if (grantType != null) {
                    data.put("grant_type", grantType);
                }
                // V1 expects the token Base64-encoded with no line breaks and other versions take
                // it as is; tokenValue must be non-null here or getBytes throws.
                data.put("access_token", Config.DRALENIA_ID_API_VERSION == Config.DraleniaIDApiVersion.V1 ?
                        Base64.encodeToString(tokenValue.getBytes(), Base64.NO_WRAP) : tokenValue);

                // id_token is optional on the identity route and follows the same V1 encoding
                // rule.
                if (idTokenValue != null) {
                    data.put("id_token", Config.DRALENIA_ID_API_VERSION == Config.DraleniaIDApiVersion.V1 ?
                            Base64.encodeToString(idTokenValue.getBytes(), Base64.NO_WRAP) : idTokenValue);
                }

                // As with password login, only versions after V1 receive the identity client id
                // and secret.
                if (Config.DRALENIA_ID_API_VERSION != Config.DraleniaIDApiVersion.V1) {
                    data.put("client_id", draleniaIDClientId);
                    data.put("client_secret", draleniaIDClientSecret);
                }
            } catch (JSONException ignored) {

            }

            // useJsonRequest true sends this body as JSON, unlike the form body used by
            // usernameLogin.
            draleniaIDLogin(url, data, domain, clientId, clientSecret, otpCode, true, listener);
        } else if (tokenType == TokenType.Google) {
            // The direct Google route sends only the access token, while the direct Apple route
            // below sends only the id token.
            String url = String.format(Locale.ENGLISH, "https://%s/api/oauth2/google_auth", domain);

            try {
                data.put("access_token", tokenValue);
                data.put("client_id", clientId);
                data.put("client_secret", clientSecret);
            } catch (JSONException ignored) {

            }

            queue.add(createLoginRequest(url, data, otpCode, listener));
        } else if (tokenType == TokenType.Apple) {
            String url = String.format(Locale.ENGLISH, "https://%s/api/oauth2/apple_auth", domain);

            try {
                data.put("id_token", idTokenValue);
                data.put("client_id", clientId);
                data.put("client_secret", clientSecret);
            } catch (JSONException ignored) {

            }

            queue.add(createLoginRequest(url, data, otpCode, listener));
        } else {
            // Reached only when draleniaIDDomain is null and tokenType is neither value, for
            // example null.
            listener.onFailed(ERROR_NA, "Invalid type");
        }
    }

    /**
     * Trades a refresh token for a new token set at the token endpoint with no OTP code; an X-OTP
     * required header in the reply still maps to ERROR_OTP_REQUIRED through createLoginRequest.
     */
    public void refreshLogin(String domain,
                             String clientId,
                             String clientSecret,
                             String refreshToken,
                             LoginListener listener) {
        // When DemoData reports it handled the refresh, no request is sent.
        if (DemoData.processRefreshLogin(refreshToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/api/oauth2/token", domain);
        JSONObject data = new JSONObject();

        try {
            data.put("refresh_token", refreshToken);
            data.put("grant_type", "refresh_token");
            data.put("client_id", clientId);
            data.put("client_secret", clientSecret);
        } catch (JSONException ignored) {
        }

        queue.add(createLoginRequest(url, data, null, listener));
    }

    /**
     * Exchanges a Google authorization code at Google's own token endpoint; the reply goes through
     * createLoginRequest, so success still needs access_token and a positive expires_in, and the
     * request is tagged loginTag.
     */
    public void googleTokenExchange(String authCode, String clientId, String clientSecret, LoginListener listener) {
        JSONObject data = new JSONObject();

        try {
            data.put("code", authCode);
            data.put("client_id", clientId);
            data.put("client_secret", clientSecret);
            data.put("grant_type", "authorization_code");
        } catch (JSONException ignored) {
        }

        queue.add(createLoginRequest("https://www.googleapis.com/oauth2/v4/token", data, null, listener));
    }

    /**
     * Builds, but does not queue, the form POST shared by all token-endpoint calls, tagged
     * loginTag. Success needs an access_token and expires_in above zero; for example a reply with
     * access_token but expires_in 0 or missing is reported as ERROR_RESPONSE.
     */
    private JsonObjectRequest createLoginRequest(String url, JSONObject data, String otpCode, LoginListener listener) {
        JsonObjectRequest request = new JsonObjectIc2FormRequest(Request.Method.POST, url, null, otpCode, data,
                response -> {
                    if (response != null) {
                        String accessToken = getString(response, "access_token", null);
                        String refreshToken = getString(response, "refresh_token", null);
                        String idToken = getString(response, "id_token", null);
                        int expiresIn = getInt(response, "expires_in", 0);

                        if ((accessToken != null) && (expiresIn > 0)) {
                            listener.onSuccess(accessToken, refreshToken, idToken, expiresIn);
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Error loading response");
                        }
                    } else {
                        listener.onFailed(ERROR_RESPONSE, "Missing response");
                    }
                },
                error -> {
                    Map<String, String> headers = null;
                    boolean otpRequired = false;

                    if (error.networkResponse != null) {
                        headers = error.networkResponse.headers;
                    }
                    // Unlike draleniaIDLogin, an X-OTP required header counts on any status, and
                    // an invalid value is not recognised here, so it falls to the status mapping.
                    if (headers != null) {
                        otpRequired = "required".equals(headers.get("X-OTP"));
                    }
                    if (otpRequired) {
                        listener.onFailed(ERROR_OTP_REQUIRED, "Two factor authentication required");
                    } else {
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(loginTag);
        return request;
    }

    private String getDraleniaIDRedirectURL(String domain, String path) {
        return String.format(Locale.ENGLISH, "%s://%s%s", uriScheme, domain, path);
    }

    /**
     * Asks the identity service to start a password reset whose redirect URI points back into the
     * app through the /reset.password path. inControlDomain is used only inside that redirect URI;
     * the request itself goes to draleniaIDDomain, and there is no fallback route when that is
     * null, unlike the login methods.
     */
    public void resetPassword(String inControlDomain,
                              String draleniaIDDomain,
                              String draleniaIDClientId,
                              String draleniaIDClientSecret,
                              String email,
                              ResetPasswordListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/peplinkid-service/internal/%s/api/user/resetPassword",
                draleniaIDDomain,
                Config.DRALENIA_ID_API_VERSION.getPath());
        JSONObject data = new JSONObject();

        try {
            data.put("email", email);
            // client_id is sent for every API version, client_secret only after V1.
            data.put("client_id", draleniaIDClientId);

            if (Config.DRALENIA_ID_API_VERSION != Config.DraleniaIDApiVersion.V1) {
                data.put("client_secret", draleniaIDClientSecret);
            }

            data.put("redirect_uri", getDraleniaIDRedirectURL(inControlDomain, "/reset.password"));
        } catch (JSONException ignored) {
        }

        // Sent as a JSON body through the plain JsonObjectRequest and tagged loginTag.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, data,
                response -> {
                    String refCode = getString(response, "referenceCode", null);
                    String httpStatus = getString(response, "httpStatus", null);

                    // Success needs both success true and httpStatus OK in the body; anything
                    // else, even on a successful HTTP reply, becomes ERROR_SERVER_ERROR.
                    if (getBoolean(response, "success", false) && TextUtils.equals(httpStatus, "OK")) {
                        listener.onSuccess(refCode);
                    } else {
                        listener.onFailed(ERROR_SERVER_ERROR, "Unexpected error");
                    }
                },
                error -> {
                    int errorCode = getFailedCode(error);
                    String errorMsg = getFailedMessage(error);

                    // A 400 reply, which getFailedCode maps to ERROR_FORBIDDEN, is read for an
                    // errorMessages array; only its first element is used, and only when it is an
                    // object.
                    if (errorCode == ERROR_FORBIDDEN) {
                        JSONObject response = getJSONResponse(error);
                        JSONArray msgArray = getArray(response, "errorMessages");
                        JSONObject msg = null;

                        if ((msgArray != null) && (msgArray.length() > 0)) {
                            try {
                                Object item = msgArray.get(0);

                                if (item instanceof JSONObject) {
                                    msg = (JSONObject) item;
                                }
                            } catch (JSONException ignored) {

                            }
                        }

                        String draleniaIDErrorMsg = getString(msg, "message", null);

                        // The message text picks the code: text containing User not found,
                        // case-sensitive, gives ERROR_INVALID_USER; text containing error
                        // resetting in any case gives ERROR_FAILED; any other text is passed on as
                        // the message with ERROR_SERVER_ERROR.
                        if (draleniaIDErrorMsg != null) {
                            if (TextUtils.indexOf(draleniaIDErrorMsg, "User not found") >= 0) {
                                errorCode = ERROR_INVALID_USER;
                                errorMsg = "User not found";
                            } else if (TextUtils.indexOf(draleniaIDErrorMsg.toLowerCase(), "error resetting") >= 0) {
                                errorCode = ERROR_FAILED;
                                errorMsg = "Error resetting password";
                            } else {
                                errorCode = ERROR_SERVER_ERROR;
                                errorMsg = draleniaIDErrorMsg;
                            }
                        } else {
                            // A 400 reply without a readable message keeps the Access forbidden
                            // text but is reported as ERROR_SERVER_ERROR.
                            errorCode = ERROR_SERVER_ERROR;
                        }
                    }

                    listener.onFailed(errorCode, errorMsg);
                });

        request.setTag(loginTag);
        queue.add(request);
    }

    /**
     * Builds an OpenID Connect registration URL for the given realm, with response_type code,
     * scope openid email and a redirect back to the app's /account.register path. Scope and
     * redirect are URL-encoded with Util.urlEncode; the domain, realm and client id are inserted
     * as given.
     */
    public String getDraleniaIDSignUpURL(String inControlDomain,
                                        String draleniaIDDomain,
                                        String draleniaIDClientId,
                                        String realm) {
        String url = getDraleniaIDRedirectURL(inControlDomain, "/account.register");

        return String.format(Locale.ENGLISH, "https://%s/auth/realms/%s/protocol/openid-connect/registrations?" +
                        "client_id=%s&response_type=%s&scope=%s&redirect_uri=%s",
                draleniaIDDomain,
                realm,
                draleniaIDClientId,
                "code",
                Util.urlEncode("openid email"),
                Util.urlEncode(url));
    }

    /**
     * Loads the signed-in user's profile with the token as a query parameter. user_id, email,
     * fullname and status are required, so a missing one fails the whole call, while locale stays
     * null when absent.
     */
    public void getUserInfo(String domain, String accessToken, UserInfoListener listener) {
        // When DemoData reports it handled the call, no request is sent; the same short-circuit
        // guards the other data methods that call DemoData.
        if (DemoData.processGetUserInfo(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/u/me?access_token=%s", domain, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                JSONObject userInfo = response.getJSONObject("data");
                                String userId = userInfo.getString("user_id");
                                String email = userInfo.getString("email");
                                String fullname = userInfo.getString("fullname");
                                String status = userInfo.getString("status");
                                String locale = null;

                                try {
                                    locale = userInfo.getString("locale");
                                } catch (JSONException ignored) {
                                }

                                listener.onSuccess(new UserInfo(userId, email, fullname, status, locale));
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The certificate check runs before the listener's own failure callback.
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Builds an organization-to-groups map from the user's favourites. An organization entry
     * missing its id, name or groups array is skipped whole, and a group entry that fails to parse
     * is dropped on its own.
     */
    public void getFavoriteGroups(String domain, String accessToken, String userId, FavoriteGroupsListener listener) {
        if (DemoData.processGetFavoriteGroups(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/u/%s/favgroups?access_token=%s", domain, userId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            String respCode = getString(response, "resp_code", null);
                            JSONArray data = getArray(response, "data");

                            // Both resp_code SUCCESS and a data array are needed; either one
                            // missing is reported as ERROR_RESPONSE.
                            if ("SUCCESS".equals(respCode) && (data != null)) {
                                Ic2FavoriteGroupList groupMap = new Ic2FavoriteGroupList();

                                for (int i = 0; i < data.length(); ++i) {
                                    String organizationId;
                                    String organizationName;
                                    JSONArray groupList;

                                    try {
                                        JSONObject obj = data.getJSONObject(i);

                                        organizationId = obj.getString("organization_id");
                                        organizationName = obj.getString("organization_name");
                                        groupList = obj.getJSONArray("groups");
                                    } catch (JSONException e) {
                                        continue;
                                    }

                                    ArrayMap<Integer, String> groups = new ArrayMap<>();

                                    for (int j = 0; j < groupList.length(); ++j) {
                                        try {
                                            JSONObject g = groupList.getJSONObject(j);
                                            String groupId = g.getString("group_id");
                                            String groupName = g.getString("name");


                                            // group_id arrives as a string and is parsed into the
                                            // Integer key, so a repeated id within one
                                            // organization keeps the later name.
                                            groups.put(Integer.valueOf(groupId), groupName);
                                        } catch (JSONException ignored) {

                                        }
                                    }

                                    // Organizations whose groups are all missing or unparseable
                                    // are left out of the map.
                                    if (!groups.isEmpty()) {
                                        groupMap.put(organizationId, organizationName, groups);
                                    }
                                }

                                // An empty data array still succeeds, with an empty map.
                                listener.onSuccess(groupMap);
                            } else {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Lists the user's organizations. One malformed organization fails the whole call because
     * every item is read inside the shared try; primary defaults to false when absent.
     */
    public void getOrganizationNames(String domain, String accessToken, OrganizationNamesListener listener) {
        if (DemoData.processGetOrganizationNames(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/o?access_token=%s", domain, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            ArrayList<Ic2Organization> organizations = new ArrayList<>();

                            try {
                                JSONArray data = response.getJSONArray("data");

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject organization = data.getJSONObject(i);
                                    String orgId = organization.getString("id");
                                    String orgName = organization.getString("name");
                                    String orgStatus = organization.getString("status");
                                    boolean primary = false;

                                    try {
                                        primary = organization.getBoolean("primary");
                                    } catch (JSONException ignored) {

                                    }

                                    organizations.add(new Ic2Organization(orgId, orgName, orgStatus, primary));
                                }

                                // Success is reported only after every organization has been read,
                                // so the listener never gets a partial list.
                                listener.onSuccess(organizations);
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Lists an organization's groups and reports its total client count. The reply is accepted
     * only when data.organization_id equals the requested organizationId, so a reply for another
     * organization counts as an error; single groups that fail to parse are logged and skipped.
     */
    public void getGroupList(String domain, String accessToken, String organizationId, GroupListListener listener) {
        if (DemoData.processGetGroupList(accessToken, organizationId, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/networks?access_token=%s", domain, organizationId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Ic2GroupList groupList = new Ic2GroupList();
                            JSONObject data = getObject(response, "data");
                            String orgId = getString(data, "organization_id", null);
                            int clientCount = getInt(data, "client_count", 0);
                            JSONArray networks = getArray(data, "groups");

                            // organizationId must be non-null, since equals is called on it.
                            if (organizationId.equals(orgId) && networks != null) {
                                for (int i = 0; i < networks.length(); ++i) {
                                    try {
                                        JSONObject obj = networks.getJSONObject(i);
                                        // Required for each group: id, name, both device counts,
                                        // client_count, timezone, coordinates and favorite;
                                        // group_type, country and address become null when
                                        // missing, and is_suspend_config_update defaults to false.
                                        int groupId = obj.getInt("id");
                                        String groupName = obj.getString("name");
                                        int onlineDeviceCount = obj.getInt("online_device_count");
                                        int offlineDeviceCount = obj.getInt("offline_device_count");
                                        int groupClientCount = obj.getInt("client_count");
                                        String groupType = null;

                                        try {
                                            groupType = obj.getString("group_type");
                                        } catch (JSONException ignored) {
                                        }

                                        String timezone = obj.getString("timezone");
                                        String country = obj.has("country") ? obj.getString("country") : null;
                                        String address = obj.has("address") ? obj.getString("address") : null;
                                        double longitude = obj.getDouble("longitude");
                                        double latitude = obj.getDouble("latitude");
                                        boolean favorite = obj.getBoolean("favorite");
                                        boolean isSuspendConfigUpdate = JSONObjectHelper.getBoolean(obj, "is_suspend_config_update", false);

                                        groupList.add(new Ic2Group(groupId,
                                                groupName,
                                                onlineDeviceCount,
                                                offlineDeviceCount,
                                                groupClientCount,
                                                groupType,
                                                timezone,
                                                country,
                                                address,
                                                longitude,
                                                latitude,
                                                favorite,
                                                isSuspendConfigUpdate));
                                    } catch (JSONException e) {
                                        Log.w(tag, "Invalid group object " + i);
                                    }
                                }

                                // clientCount comes from data itself and is 0 when data lacks it.
                                listener.onSuccess(groupList, clientCount);
                            } else {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Marks or unmarks a group as favourite on one URL: PUT adds and DELETE removes. The token
     * goes through Ic2JsonObjectRequest's token argument instead of the query string, and there is
     * no request body.
     */
    public void setGroupBookmarkEnable(String domain, String accessToken, String organizationId, int groupId, boolean enable, CommandGenericListener listener) {
        if (DemoData.processSetGroupBookmarkEnable(accessToken, organizationId, groupId, enable, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/favorite", domain, organizationId, groupId);
        int method = enable ? Request.Method.PUT : Request.Method.DELETE;

        Ic2JsonObjectRequest request = new Ic2JsonObjectRequest(method, url, accessToken,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // A reply without resp_code throws and is reported as
                                // ERROR_RESPONSE, while a present but different code is reported
                                // as ERROR_SERVER_ERROR.
                                if (response.getString("resp_code").equals("SUCCESS")) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailed(ERROR_SERVER_ERROR, "Error requesting");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Turns one device object into an Ic2Device, reading all dates in the group's timezone. id,
     * sn, name, status and product_name are required and throw JSONException, which getDeviceList
     * uses to skip an entry and getDeviceDetails to fail the call; the other fields fall back to
     * 0, null or false.
     */
    private Ic2Device getDevice(JSONObject device, String timezone) throws JSONException {
        int deviceId = device.getInt("id");
        String deviceSN = device.getString("sn");
        String deviceName = device.getString("name");
        String status = device.getString("status");
        int clientCount = getInt(device, "client_count", 0);
        String firmware = getString(device, "fw_ver", null);
        Date lastOnline = getDate(device, "last_online", timezone);
        Date offlineAt = getDate(device, "offline_at", timezone);
        Date firstAppear = getDate(device, "first_appear", timezone);
        String product = device.getString("product_name");
        Date expiryDate = getDate(device, "expiry_date", timezone);
        String groupType = getString(device, "group_type", null);
        String deviceType = getString(device, "device_type", null);
        Date lastSyncDate = getDate(device, "last_sync_date", timezone);
        Date uptimeAppear = getDate(device, "uptime_appear", timezone);
        // wlanAvailable records whether is_wlan_ap_suspended was present at all; it turns true
        // only after that read succeeds, so a device without the flag reports WLAN as unavailable
        // with suspended false.
        boolean wlanSuspended = false;
        boolean wlanAvailable = false;

        try {
            wlanSuspended = device.getBoolean("is_wlan_ap_suspended");
            wlanAvailable = true;
        } catch (JSONException ignored) {
        }

        // A missing tags array gives an empty list, and a bad entry stops the loop but keeps what
        // was read before it; for example a bad third entry keeps the first two tags.
        ArrayList<String> tags = new ArrayList<>();

        try {
            JSONArray tagList = device.getJSONArray("tags");

            for (int i = 0; i < tagList.length(); ++i) {
                tags.add(tagList.getString(i));
            }
        } catch (JSONException ignored) {

        }

        boolean apScheduleEnabled = JSONObjectHelper.getBoolean(device, "is_ap_schedule_enabled", false);

        return new Ic2Device(deviceId,
                deviceSN,
                deviceName,
                status,
                clientCount,
                firmware,
                lastOnline,
                offlineAt,
                firstAppear,
                product,
                expiryDate,
                groupType,
                deviceType,
                lastSyncDate,
                uptimeAppear,
                wlanAvailable,
                wlanSuspended,
                apScheduleEnabled,
                tags);
    }

    /**
     * Lists the devices of one group; a missing data array fails the call, while a device object
     * rejected by getDevice is logged and left out.
     */
    public void getDeviceList(final String domain, final String accessToken, final String organizationId, final int groupId, final String groupTimezone, DeviceListListener listener) {
        if (DemoData.processGetDeviceList(accessToken, organizationId, groupId, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d?access_token=%s", domain, organizationId, groupId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Ic2DeviceList deviceList = new Ic2DeviceList();

                            try {
                                JSONArray data = response.getJSONArray("data");

                                for (int i = 0; i < data.length(); ++i) {
                                    try {
                                        Ic2Device device = getDevice(data.getJSONObject(i), groupTimezone);

                                        deviceList.add(device);
                                    } catch (JSONException e) {
                                        Log.w(tag, "Invalid device object " + i);
                                    }
                                }

                                listener.onSuccess(deviceList);
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Single-shot form: a PENDING reply is reported as ERROR_RESULT_NOT_READY instead of being
     * retried.
     */
    public void getDeviceDetails(String domain, String accessToken, String organizationId, int groupId, String groupTimezone, int deviceId, DeviceDetailsListener listener) {
        getDeviceDetails(domain, accessToken, organizationId, groupId, groupTimezone, deviceId, listener, false);
    }

    /**
     * Loads one device with its WAN interfaces and VLANs. When the server answers resp_code
     * PENDING and poll is true, the same request is issued again 250 ms later from the main
     * thread, and this repeats for as long as the server keeps answering PENDING.
     */
    public void getDeviceDetails(final String domain, final String accessToken, final String organizationId, final int groupId, final String groupTimezone, final int deviceId, DeviceDetailsListener listener, boolean poll) {
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d?access_token=%s", domain, organizationId, groupId, deviceId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            String respCode = getString(response, "resp_code", null);

                            if ((respCode != null) && respCode.equals("PENDING")) {
                                if (poll) {
                                    Log.w(tag, "Retry getting device details...");
                                    // The retry is posted on the main looper and calls back with
                                    // poll true, so each round builds a new request with the same
                                    // listener.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getDeviceDetails(domain, accessToken, organizationId, groupId, groupTimezone, deviceId, listener, true);
                                        }
                                    }, 250);
                                } else {
                                    listener.onFailed(ERROR_RESULT_NOT_READY, "Result not ready");
                                }
                            } else {
                                try {
                                    // The data object is required; its absence, or any required
                                    // device field missing, fails the call with ERROR_RESPONSE.
                                    JSONObject data = response.getJSONObject("data");
                                    Ic2Device device = getDevice(data, groupTimezone);
                                    ArrayMap<Integer, Ic2WanInterface> wanInterfaces = new ArrayMap<>();
                                    ArrayMap<Integer, Ic2LanInterface> lanInterfaces = new ArrayMap<>();
                                    JSONArray interfaces = null;

                                    try {
                                        interfaces = data.getJSONArray("interfaces");
                                    } catch (JSONException ignored) {

                                    }

                                    // Interfaces are read inside the outer try, so one malformed
                                    // WAN entry fails the whole call instead of being skipped.
                                    if (interfaces != null) {
                                        for (int i = 0; i < interfaces.length(); ++i) {
                                            JSONObject obj = interfaces.getJSONObject(i);
                                            int wId = obj.getInt("id");
                                            String wType = getString(obj, "type", null);
                                            String wStatus = obj.getString("status");
                                            String wStatusLed = getString(obj, "status_led", null);
                                            String wLabel = obj.getString("name");
                                            String wIp = getString(obj, "ip", null);
                                            String wDdnsName = getString(obj, "ddns_name", null);
                                            boolean wDdnsEnabled = getBoolean(obj, "ddns_enabled", false);
                                            // is_enable is an int flag; when it is missing the
                                            // status text decides, so status Disabled gives false
                                            // and any other status gives true.
                                            boolean wEnabled = getInt(obj, "is_enable", wStatus.equals("Disabled") ? 0 : 1) != 0;
                                            int wGroup = getInt(obj, "group", 0);
                                            String wAdaptorType = getString(obj, "adaptor_type", null);
                                            String w2G3GLTE = getString(obj, "s2g3glte", null);
                                            // A missing signal_bar becomes -1 and a missing group
                                            // becomes 0.
                                            int wSignalBar = getInt(obj, "signal_bar", -1);
                                            Ic2WanInterface wanInterface = new Ic2WanInterface(wId, wGroup, wType, wStatus, wStatusLed, wEnabled, wLabel, wAdaptorType, w2G3GLTE, wSignalBar, wIp, wDdnsName, wDdnsEnabled);

                                            // A repeated interface id keeps the later entry.
                                            wanInterfaces.put(wId, wanInterface);
                                        }
                                    }

                                    JSONArray vlans = null;

                                    try {
                                        vlans = data.getJSONArray("vlan_interfaces");
                                    } catch (JSONException ignored) {

                                    }

                                    // vlan_id, vlan_ip and netmask are required for each VLAN and
                                    // a missing one fails the call; only name may be missing.
                                    if (vlans != null) {
                                        for (int i = 0; i < vlans.length(); ++i) {
                                            JSONObject obj = vlans.getJSONObject(i);
                                            int id = obj.getInt("vlan_id");
                                            String ip = obj.getString("vlan_ip");
                                            String netmask = obj.getString("netmask");
                                            String name = null;

                                            try {
                                                name = obj.getString("name");
                                            } catch (JSONException ignored) {
                                            }

                                            Ic2LanInterface lanInterface = new Ic2LanInterface(id, ip, netmask, name);

                                            lanInterfaces.put(id, lanInterface);
                                        }
                                    }

                                    listener.onSuccess(device, wanInterfaces, lanInterfaces);
                                } catch (JSONException e) {
                                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                                }
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Fetches client ids for a whole group when deviceId is negative, or for one device otherwise.
     * The group form removes duplicates through an ArraySet, whose iteration order need not match
     * the reply, while the device form keeps every id in reply order.
     */
    @Deprecated
    public void getClientIdList(final String domain, final String accessToken, final String organizationId, final int groupId, final int deviceId, ClientIdListListener listener) {
        boolean isGroupList = deviceId < 0;
        String url = isGroupList ?
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/client", domain, organizationId, groupId) :
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/client", domain, organizationId, groupId, deviceId);

        // The token is appended after the path is formatted, since both URL forms share the same
        // query.
        url += "?access_token=" + accessToken;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            JSONArray data = getArray(response, "data");

                            // A body without a data array is reported as ERROR_RESPONSE; an entry
                            // without client_id is only logged.
                            if (data != null) {
                                ArrayList<String> clientIds;

                                if (isGroupList) {
                                    ArraySet<String> tempClientIds = new ArraySet<>();

                                    for (int i = 0; i < data.length(); ++i) {
                                        try {
                                            JSONObject obj = data.getJSONObject(i);

                                            tempClientIds.add(obj.getString("client_id"));
                                        } catch (JSONException e) {
                                            Log.w(tag, "Invalid device client " + i);
                                        }
                                    }

                                    clientIds = new ArrayList<>(tempClientIds);
                                } else {
                                    clientIds = new ArrayList<>();

                                    for (int i = 0; i < data.length(); ++i) {
                                        try {
                                            JSONObject obj = data.getJSONObject(i);

                                            clientIds.add(obj.getString("client_id"));
                                        } catch (JSONException e) {
                                            Log.w(tag, "Invalid device client " + i);
                                        }
                                    }
                                }

                                listener.onSuccess(clientIds);
                            } else {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Posts with no body to the device's client URL and builds both a list and an id-keyed map.
     * Both rates are passed as 0, and device_link is kept only when is_in_ic2 is true.
     */
    @Deprecated
    public void getDeviceClientList(final String domain, final String accessToken, final String organizationId, final int groupId, final int deviceId, DeviceClientListListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/client?access_token=%s", domain, organizationId, groupId, deviceId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                Ic2ClientList clientList = new Ic2ClientList();
                                ArrayMap<String, Ic2Client> clientMap = new ArrayMap<>();
                                JSONArray data = response.getJSONArray("data");

                                for (int i = 0; i < data.length(); ++i) {
                                    try {
                                        JSONObject obj = data.getJSONObject(i);
                                        String clientId = obj.getString("client_id");
                                        String clientMac = getString(obj, "mac", null);
                                        String clientLabel = getString(obj, "name", null);
                                        String connectionType = getString(obj, "connection_type", null);
                                        String status = getString(obj, "status", null);
                                        String ip = getString(obj, "ip", null);
                                        String manufacturer = getString(obj, "manufacturer", null);
                                        boolean captivePortalLogin = getBoolean(obj, "captive_portal_login", false);
                                        int vlantag = getInt(obj, "vlan", 0);
                                        String devSn = getString(obj, "sn", null);
                                        String deviceLink = getBoolean(obj, "is_in_ic2", false) ? getString(obj, "device_link", null) : null;
                                        Ic2Client client = new Ic2Client(clientId, clientMac, clientLabel, connectionType, status, ip, 0, 0, manufacturer, captivePortalLogin, vlantag, devSn, deviceLink);

                                        clientList.add(client);
                                        // A repeated client_id adds two list entries but the map
                                        // keeps only the later one.
                                        clientMap.put(clientId, client);
                                    } catch (JSONException e) {
                                        Log.w(tag, "Invalid device client object " + i);
                                    }
                                }

                                listener.onSuccess(clientList, clientMap);
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Fetches live client details for a group when deviceId is negative or for one device
     * otherwise, optionally limited to clientIdList. In the group form a client id seen again is
     * merged into the first Ic2Client through update, so a client reported by several devices
     * appears once in both list and map.
     */
    public void getClientList(final String domain,
                              final String accessToken,
                              final String organizationId,
                              final int groupId,
                              final int deviceId,
                              final ArrayList<String> clientIdList,
                              DeviceClientListListener listener) {
        boolean isGroupProtocol = deviceId < 0;
        String url = isGroupProtocol ?
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/client", domain, organizationId, groupId) :
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/client", domain, organizationId, groupId, deviceId);
        StringBuilder sb = new StringBuilder(url);

        sb.append("?access_token=");
        sb.append(accessToken);

        // Each id becomes its own URL-encoded client_id_list[] parameter; for ids a and b the
        // query ends ?access_token=T&client_id_list[]=a&client_id_list[]=b, and a null or empty
        // list adds no filter.
        if ((clientIdList != null) && (!clientIdList.isEmpty())) {
            for (String clientId : clientIdList) {
                try {
                    sb.append("&client_id_list[]=");
                    // UTF-8 is a charset every Java platform must support, so the catch is not
                    // expected to run.
                    sb.append(URLEncoder.encode(clientId, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }

        // The token already travels in the query string, so the token argument is null.
        JsonObjectRequest request = new Ic2JsonObjectRequest(Request.Method.GET, sb.toString(), null, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Ic2ClientList clientList = new Ic2ClientList();
                            ArrayMap<String, Ic2Client> clientMap = new ArrayMap<>();

                            try {
                                JSONArray data = response.getJSONArray("data");

                                for (int i = 0; i < data.length(); ++i) {
                                    try {
                                        JSONObject obj = data.getJSONObject(i);
                                        // mac defaults to an empty string rather than null, unlike
                                        // the other string fields.
                                        String clientMac = getString(obj, "mac", "");
                                        String clientId = obj.getString("client_id");
                                        String clientLabel = getString(obj, "name", null);
                                        String connectionType = getString(obj, "connection_type", null);
                                        String status = getString(obj, "status", null);
                                        String ip = getString(obj, "ip", null);
                                        // Missing rates default to -1 and a missing signal to
                                        // negative infinity, values a real reading does not take.
                                        int uploadRate = getInt(obj, "upload_rate", -1);
                                        int downloadRate = getInt(obj, "download_rate", -1);
                                        String ssid = getString(obj, "ssid", null);
                                        double signal = getDouble(obj, "signal", Double.NEGATIVE_INFINITY);
                                        JSONObject device = getObject(obj, "device");
                                        String deviceType = getString(device, "device_type", null);
                                        String deviceName = getString(device, "name", null);
                                        // A client on a balancemax device is merged through the
                                        // shorter update overload, which is given no connection
                                        // type, status, SSID or signal.
                                        boolean isGscClient = TextUtils.equals(deviceType, "balancemax");
                                        // Merging happens only in the group form; in the device
                                        // form every entry creates a new client even when its id
                                        // repeats.
                                        Ic2Client client = isGroupProtocol ? clientMap.get(clientId) : null;

                                        if (client != null) {
                                            if (isGscClient) {
                                                client.update(deviceType, deviceName,
                                                        clientLabel,
                                                        ip,
                                                        uploadRate, downloadRate);
                                            } else {
                                                client.update(deviceType, deviceName,
                                                        clientLabel,
                                                        connectionType,
                                                        status,
                                                        ip,
                                                        uploadRate, downloadRate,
                                                        ssid, signal);
                                            }
                                        } else {
                                            client = new Ic2Client(clientId, clientMac,
                                                    clientLabel,
                                                    deviceType, deviceName,
                                                    connectionType,
                                                    status,
                                                    ip,
                                                    uploadRate, downloadRate,
                                                    ssid, signal);

                                            clientList.add(client);
                                            clientMap.put(clientId, client);
                                        }
                                    } catch (JSONException e) {
                                        Log.w(tag, "Invalid device client object " + i);
                                    }
                                }

                                listener.onSuccess(clientList, clientMap);
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    public enum EventType {
        Device,
        Reader
    }

    /**
     * Fetches event log entries for a group when deviceId is negative or for one device otherwise,
     * between optional bounds formatted in the group's timezone. Entries whose event_type is in
     * ignoredEventType are dropped, and group entries must also carry sn, device_name and
     * device_id or they are logged and skipped.
     */
    public void getDevEventLogs(final String domain, final String accessToken, final String organizationId, final int groupId, final String groupTimezone, final int deviceId, final long fromTime, final long toTime, final ArrayList<String> ignoredEventType, final boolean isAscending, EventLogsListener listener) {
        boolean isGroupProtocol = deviceId < 0;
        String url = (isGroupProtocol ?
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/event_log", domain, organizationId, groupId) :
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/event_log", domain, organizationId, groupId, deviceId)) +
                "?access_token=" + accessToken;
        // A null filter becomes an empty list, so contains can be called on every entry.
        final ArrayList<String> filter = (ignoredEventType != null) ? ignoredEventType : new ArrayList<String>();

        // A bound of zero or less is left off the query, so the server chooses that end of the
        // range.
        if (fromTime > 0) {
            url += "&from_date=" + DateHelper.formatDate(fromTime, groupTimezone);
        }
        if (toTime > 0) {
            url += "&to_date=" + DateHelper.formatDate(toTime, groupTimezone);
        }

        // direction is 1 for ascending and 0 for descending.
        url += "&direction=" + (isAscending ? "1" : "0");

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // start_time and the data array are required; either one missing
                                // fails the call with ERROR_RESPONSE.
                                String startDateStr = response.getString("start_time");
                                Date startDate = DateHelper.parse(startDateStr, groupTimezone);
                                JSONArray data = response.getJSONArray("data");
                                Date endDate = null;
                                String endDateStr = null;

                                try {
                                    endDateStr = response.getString("end_time");
                                    endDate = DateHelper.parse(endDateStr, groupTimezone);
                                } catch (JSONException ignored) {

                                }

                                if (endDate == null) { // end_time may be missing when the data array is empty
                                    if (data.length() == 0) {
                                        endDateStr = startDateStr;
                                        endDate = startDate;
                                    } else {
                                        throw new JSONException("end_time");
                                    }
                                }

                                // A start_time DateHelper cannot parse fails the call; endDate is
                                // non-null at this point, since the check above either filled it
                                // from startDate or threw.
                                if (startDate != null) {
                                    Ic2EventList eventList = new Ic2EventList();

                                    // The list records the window the server answered with, which
                                    // may differ from the requested fromTime and toTime.
                                    eventList.setDateRange(startDate.getTime(), endDate.getTime());

                                    for (int i = 0; i < data.length(); ++i) {
                                        try {
                                            JSONObject obj = data.getJSONObject(i);
                                            String timeStr = obj.getString("ts");
                                            Date time = DateHelper.parse(timeStr, groupTimezone);

                                            if (time != null) {
                                                String type = obj.getString("event_type");

                                                if (filter.contains(type)) {
                                                    Log.v(tag, "Skipped event type " + type);
                                                } else {
                                                    String detail = obj.getString("detail");
                                                    String sn = null;
                                                    String deviceName = null;
                                                    int devId = -1;

                                                    if (isGroupProtocol) {
                                                        sn = obj.getString("sn");
                                                        deviceName = obj.getString("device_name");
                                                        devId = obj.getInt("device_id");
                                                    }

                                                    // Device-level entries pass null sn and device name
                                                    // with devId -1.
                                                    eventList.add(time, timeStr, sn, deviceName, devId, type, detail);
                                                }
                                            } else {
                                                Log.w(tag, "Invalid event time " + timeStr);
                                            }
                                        } catch (JSONException e) {
                                            Log.w(tag, "Invalid device client object " + i);
                                        }
                                    }

                                    listener.onSuccess(eventList, fromTime, toTime);
                                } else {
                                    Log.w(tag, "Invalid date " + startDateStr + " - " + endDateStr);

                                    listener.onFailed(ERROR_RESPONSE, "Error parsing response");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Fetches up to 100 reader log entries per request for a group when deviceId is negative or
     * for one device otherwise. Entries are read through the JSONObjectHelper getters, so a bad
     * entry is logged and skipped rather than failing the call, and each entry needs both a
     * parseable time and a status.
     */
    public void getReaderEventLogs(final String domain, final String accessToken, final String organizationId, final int groupId, final String groupTimezone, final int deviceId, final long fromTime, final long toTime, final boolean isAscending, EventLogsListener listener) {
        boolean isGroupProtocol = deviceId < 0;
        String url = (isGroupProtocol ?
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/reader_log", domain, organizationId, groupId) :
                String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/reader_log", domain, organizationId, groupId, deviceId)) +
                "?access_token=" + accessToken + "&row_per_page=100";

        // Only when both bounds are zero or less is the fixed from_date literal appended; a
        // positive toTime alone sends just to_date.
        if (fromTime > 0) {
            url += "&from_date=" + DateHelper.formatDate(fromTime, groupTimezone);
        } else if ((fromTime <= 0) && (toTime <= 0)) {
            url += "&from_date=2119-07-21T20:00:00";
        }
        if (toTime > 0) {
            url += "&to_date=" + DateHelper.formatDate(toTime, groupTimezone);
        }

        // direction is 1 for ascending and 0 for descending, as in the device event log.
        url += "&direction=" + (isAscending ? "1" : "0");

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    // A reply whose data array is absent ends with the Missing response failure.
                    JSONArray data = JSONObjectHelper.getArray(response, "data");

                    if (data != null) {
                        Ic2EventList eventList = new Ic2EventList();
                        long lastTime = 0;

                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject obj = JSONObjectHelper.getArrayObject(data, i);
                            String timeStr = JSONObjectHelper.getString(obj, "time", null);
                            Date time = DateHelper.parse(timeStr, groupTimezone);
                            String userName = JSONObjectHelper.getString(obj, "user", null);
                            String cardNo = JSONObjectHelper.getString(obj, "card_id", null);
                            String status = JSONObjectHelper.getString(obj, "status", null);

                            if ((time != null) && (status != null)) {
                                String sn = null;
                                String deviceName = null;
                                int devId = -1;

                                if (isGroupProtocol) {
                                    sn = JSONObjectHelper.getString(obj, "sn", null);

                                    JSONObject deviceInfo = JSONObjectHelper.getObject(obj, "device");

                                    deviceName = JSONObjectHelper.getString(deviceInfo, "name", null);
                                    devId = JSONObjectHelper.getInt(deviceInfo, "id", -1);

                                    // Group entries need a non-empty sn and a non-negative device
                                    // id, or they are skipped.
                                    if (TextUtils.isEmpty(sn) || (devId < 0)) {
                                        Log.w(tag, "Invalid group reader object " + i);
                                        continue;
                                    }
                                }

                                Ic2ReaderEvent readerEvent = new Ic2ReaderEvent(time, timeStr, sn, deviceName, devId,
                                        status, cardNo, userName);
                                long readerEventTime = time.getTime();

                                // Each entry is placed by comparing it with the one before: a
                                // newer time goes to the front, an older one to the back, and an
                                // equal time goes to the front only in ascending mode. For example
                                // times 10, 20, 15 arriving in that order give the list 20, 10,
                                // 15.
                                if (((readerEventTime == lastTime) && isAscending) || (readerEventTime > lastTime)) {
                                    eventList.add(0, readerEvent); // Re-sort event list
                                } else {
                                    eventList.add(readerEvent);
                                }

                                // Called once per accepted entry, in reply order, with both the
                                // raw and the parsed time.
                                eventList.updateDate(timeStr, time);
                                // lastTime tracks the previous accepted entry, not the newest one,
                                // so each comparison is only with the entry read just before.
                                lastTime = readerEventTime;
                            } else {
                                Log.w(tag, "Invalid reader object " + i);
                            }
                        }

                        listener.onSuccess(eventList, fromTime, toTime);
                    } else {
                        listener.onFailed(ERROR_RESPONSE, "Missing response");
                    }
                },
                e -> {
                    processUntrustedConnectionError(e);
                    listener.onFailed(getFailedCode(e), getFailedMessage(e));
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Adds or removes tags on one device through the group's device_tags endpoint: adding uses PUT
     * on the base URL, removing uses POST on its /remove path. Both send a JSON body of the form
     * data with device_ids holding the one id and tag_names holding tagList, with the token passed
     * through Ic2JsonObjectRequest.
     */
    private void setDeviceTagsEnabled(String domain,
                                      String accessToken,
                                      String organizationId,
                                      int groupId,
                                      int deviceId,
                                      boolean enable,
                                      String[] tagList,
                                      CommandGenericListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/device_tags", domain, organizationId, groupId);

        if (!enable) {
            url += "/remove";
        }

        int method = enable ? Request.Method.PUT : Request.Method.POST;
        JSONObject body = new JSONObject();

        try {
            // The id is wrapped as a one-element array; tagList must be non-null, since
            // Arrays.asList is given it directly.
            JSONArray deviceList = new JSONArray(Collections.singletonList(deviceId));
            JSONArray tagListArray = new JSONArray(Arrays.asList(tagList));
            JSONObject data = new JSONObject();

            data.put("device_ids", deviceList);
            data.put("tag_names", tagListArray);
            body.put("data", data);
        } catch (JSONException ignored) {

        }

        JsonObjectRequest request = new Ic2JsonObjectRequest(method, url, accessToken,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // A missing resp_code is ERROR_RESPONSE and a different one is
                                // ERROR_SERVER_ERROR, as in setGroupBookmarkEnable.
                                if (response.getString("resp_code").equals("SUCCESS")) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailed(ERROR_SERVER_ERROR, "Error requesting");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                e -> {
                    processUntrustedConnectionError(e);
                    listener.onFailed(getFailedCode(e), getFailedMessage(e));
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Thin entry point that fixes enable to true, sending PUT to the base device_tags URL.
     */
    public void addDeviceTags(String domain,
                              String accessToken,
                              String organizationId,
                              int groupId,
                              int deviceId,
                              String[] tagList,
                              CommandGenericListener listener) {
        setDeviceTagsEnabled(domain, accessToken, organizationId, groupId, deviceId, true, tagList, listener);
    }

    /**
     * Thin entry point that fixes enable to false, sending POST to the /remove path.
     */
    public void removeDeviceTags(String domain,
                                 String accessToken,
                                 String organizationId,
                                 int groupId,
                                 int deviceId,
                                 String[] tagList,
                                 CommandGenericListener listener) {
        setDeviceTagsEnabled(domain, accessToken, organizationId, groupId, deviceId, false, tagList, listener);
    }

    /**
     * Reads the feature summary for a group when deviceId is negative, otherwise for one device,
     * and hands the features string from data to Ic2Device.Feature.parse.
     */
    public void getFeatures(String domain, String accessToken, String organizationId, int groupId, int deviceId, DeviceFeaturesListener listener) {
        if (DemoData.processGetFeatures(accessToken, listener)) {
            return;
        }

        String url;

        if (deviceId < 0) {
            url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/features?access_token=%s", domain, organizationId, groupId, accessToken);
        } else {
            url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/features?access_token=%s", domain, organizationId, groupId, deviceId, accessToken);
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                String featureSum = data.getString("features");
                                ArrayList<Ic2Device.Feature> features = Ic2Device.Feature.parse(featureSum);

                                listener.onSuccess(features);
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Queries remote assistance state; only the exact status enable counts as on, so any other
     * value, such as disable, reports false.
     */
    public void getDeviceRemoteAssistanceStatus(String domain, String accessToken, String organizationId, int groupId, int deviceId, DeviceRemoteAssistanceListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/tools/ra_status?access_token=%s", domain, organizationId, groupId, deviceId, accessToken);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                String status = data.getString("status");

                                listener.onSuccess(status.equals("enable"));
                            } catch (JSONException e) {
                                listener.onFailed(false, ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(false, ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        // Failures carry lastEnabled false because this query has no requested
                        // state to fall back from.
                        listener.onFailed(false, getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Switches remote assistance with a GET whose enable query parameter is true or false. On any
     * failure the listener gets lastEnabled, the opposite of the requested value, so the caller
     * can restore its previous state; success needs data.status equal to success.
     */
    public void setDeviceRemoteAssistance(String domain, String accessToken, String organizationId, int groupId, int deviceId, boolean enable, DeviceRemoteAssistanceListener listener) {
        final boolean lastEnabled = !enable;
        String para = enable ? "true" : "false";
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/tools/ra?access_token=%s&enable=%s", domain, organizationId, groupId, deviceId, accessToken, para);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                JSONObject data = response.getJSONObject("data");

                                if (data.getString("status").equals("success")) {
                                    listener.onSuccess(enable);
                                } else {
                                    listener.onFailed(lastEnabled, ERROR_RESPONSE, "Error request");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(lastEnabled, ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(lastEnabled, ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(lastEnabled, getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Turns the device WLAN on or off by posting the inverse as suspend, so enable true sends
     * suspend false. The body goes as a form with the token through JsonObjectIc2FormRequest, and
     * success needs resp_code SUCCESS.
     */
    public void setDeviceWLANEnable(String domain, String accessToken, String organizationId, int groupId, int deviceId, boolean enable, DeviceWlanListener listener) {
        final boolean lastEnabled = !enable;
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/wlan_suspend", domain, organizationId, groupId, deviceId);
        JSONObject paras = new JSONObject();

        try {
            paras.put("suspend", enable ? "false" : "true");
        } catch (JSONException ignored) {
        }

        JsonObjectRequest request = new JsonObjectIc2FormRequest(Request.Method.POST, url, accessToken,
                paras,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("resp_code").equals("SUCCESS")) {
                                    listener.onSuccess(enable);
                                } else {
                                    listener.onFailed(lastEnabled, ERROR_RESPONSE, "Error request");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(lastEnabled, ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(lastEnabled, ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(lastEnabled, getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Requests a reboot with a bodiless POST and the token in the query; success needs resp_code
     * SUCCESS, and a different code is ERROR_RESPONSE rather than ERROR_SERVER_ERROR.
     */
    public void rebootDevice(String domain, String accessToken, String organizationId, int groupId, int deviceId, CommandGenericListener listener) {
        String url = String.format(Locale.ENGLISH, "https://%s/rest/o/%s/g/%d/d/%d/tools/reboot?access_token=%s", domain, organizationId, groupId, deviceId, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("resp_code").equals("SUCCESS")) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailed(ERROR_RESPONSE, "Error request");
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ERROR_RESPONSE, "Error loading response");
                            }
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Missing response");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * With a domain the URL goes through the service's remote-access start path for the serial
     * number; with a null domain it falls back to a per-device host built from the serial.
     */
    public static String getWebAdminUrl(String inControlDomain, String sn) {
        if (inControlDomain != null) {
            return String.format(Locale.ENGLISH, "https://%s/ra/app/start/%s/", inControlDomain, sn);
        } else {
            return String.format(Locale.ENGLISH, "https://%s-ic.rwa.vendor.example/", sn);
        }
    }

    /**
     * Uses the per-device host form built from the serial, independent of any domain.
     */
    public static String getWebCLIUrl(String sn) {
        return String.format(Locale.ENGLISH, "https://%s-ic.rwa.vendor.example/cgi-bin/MANGA/webcli.cgi", sn);
    }

    /**
     * Bearer header map for callers that send the token as a header rather than in the URL.
     */
    public static Map<String, String> getAuthorizationHeader(String accessToken) {
        Map<String, String> headers = new HashMap<>(1);

        headers.put("Authorization", "Bearer " + accessToken);

        return headers;
    }

    /**
     * Registers this install for push with device_type google, cutting the name and version to at
     * most 50 and 20 characters with Util.stringMaxLen. Success needs resp_code SUCCESS and a data
     * object holding userId, appVersion, deviceType, deviceName and enabled; a missing field
     * reports the JSON exception's message.
     */
    public void registerPushDevice(String domain,
                                   String accessToken,
                                   String registrationToken,
                                   String deviceName,
                                   String version,
                                   RegisterPushDeviceListener listener) {
        if (DemoData.processRegisterPushDevice(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/ic2app/register", domain);
        JSONObject data = new JSONObject();

        try {
            data.put("device_id", registrationToken);
            data.put("device_type", "google");
            data.put("device_name", Util.stringMaxLen(deviceName, 50));
            data.put("app_version", Util.stringMaxLen(version, 20));
        } catch (JSONException ignored) {
        }

        JsonObjectRequest request = new JsonObjectIc2FormRequest(
                Request.Method.POST,
                url,
                accessToken,
                data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            String respCode = JSONObjectHelper.getString(response, "resp_code", null);
                            JSONObject data = JSONObjectHelper.getObject(response, "data");

                            if ((respCode != null) && respCode.equals("SUCCESS") && (data != null)) {
                                try {
                                    String userId = data.getString("userId");
                                    String appVersion = data.getString("appVersion");
                                    String type = data.getString("deviceType");
                                    String name = data.getString("deviceName");
                                    boolean enabled = data.getBoolean("enabled");

                                    listener.onSuccess(userId, appVersion, type, name, enabled);
                                } catch (JSONException e) {
                                    listener.onFailed(ERROR_RESPONSE, null, e.getMessage());
                                }
                            } else if (respCode == null) {
                                listener.onFailed(ERROR_RESPONSE, null, "Error loading response");
                            } else {
                                String message = JSONObjectHelper.getString(response, "message", null);

                                listener.onFailed(ERROR_RESPONSE, respCode, message);
                            }
                        } else {
                            // A null body reports neither a result code nor a description.
                            listener.onFailed(ERROR_RESPONSE, null, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), null, getFailedMessage(error));
                    }
                });
        request.setTag(mainTag);

        queue.add(request);
    }

    /**
     * Deletes the registration addressed by its token in the path. A reply of INVALID_INPUT with
     * message Device not found also counts as success, so unregistering twice does not fail.
     */
    public void unregisterPushDevice(String domain,
                              String accessToken,
                              String registrationToken,
                              CommandGenericListener listener) {
        if (DemoData.processUnregisterPushDevice(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/ic2app/%s", domain, registrationToken);
        Ic2JsonObjectRequest request = new Ic2JsonObjectRequest(
                Request.Method.DELETE,
                url,
                accessToken,
                null,
                response -> {
                    if (response != null) {
                        String respCode = JSONObjectHelper.getString(response, "resp_code", null);
                        String message = JSONObjectHelper.getString(response, "message", null);
                        boolean success = "SUCCESS".equals(respCode);

                        success |= "INVALID_INPUT".equals(respCode) && "Device not found".equals(message); // Deleted

                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Error loading response");
                        }
                    } else {
                        listener.onFailed(ERROR_RESPONSE, "Missing response");
                    }
                },
                error -> {
                    processUntrustedConnectionError(error);
                    // Errors here report ERROR_RESPONSE with Volley's message instead of the
                    // mapped code; a null message gives the text Error null.
                    listener.onFailed(ERROR_RESPONSE, "Error " + error.getMessage());
                });
        request.setTag(mainTag);

        queue.add(request);
    }

    /**
     * Checks whether registrationToken is among the user's google push devices by scanning data
     * for an entry whose id.deviceId equals it. A body without SUCCESS, without data or without a
     * match yields onSuccess(false), and only transport errors reach onFailed.
     */
    public void getPushDevices(String domain, String accessToken, String registrationToken, GetPushDevicesListener listener) {
        if (DemoData.processGetPushDevices(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/ic2app/user_devices?deviceType=google&deviceId=%s&access_token=%s", domain, registrationToken, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            String respCode = JSONObjectHelper.getString(response, "resp_code", null);
                            JSONArray devices = JSONObjectHelper.getArray(response, "data");

                            if ("SUCCESS".equals(respCode) && (devices != null)) {
                                for (int i = 0; i < devices.length(); ++i) {
                                    JSONObject obj = null;

                                    try {
                                        obj = devices.getJSONObject(i);
                                    } catch (JSONException ignored) {
                                        continue;
                                    }

                                    JSONObject idObject = JSONObjectHelper.getObject(obj, "id");
                                    String registeredDeviceId = JSONObjectHelper.getString(idObject, "deviceId", null);

                                    // registrationToken must be non-null, since equals is called
                                    // on it.
                                    if (registrationToken.equals(registeredDeviceId)) {
                                        listener.onSuccess(true);
                                        // Returning stops the scan, so the listener is called once
                                        // even when several entries match.
                                        return;
                                    }
                                }
                            }
                        }

                        listener.onSuccess(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        processUntrustedConnectionError(error);
                        listener.onFailed(getFailedCode(error), null, getFailedMessage(error));
                    }
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Loads per-group notification switches and gathers them by organization and group. Entries
     * that fail to parse are skipped, and INVALID_INPUT with Device not found yields an empty map
     * as success rather than a failure.
     */
    public void getPushSettings(String ic2Domain, String accessToken, String registrationToken, GetPushSettingsListener listener) {
        if (DemoData.processGetPushSettings(accessToken, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/ic2app/%s/settings?access_token=%s", ic2Domain, registrationToken, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    if (response != null) {
                        String respCode = JSONObjectHelper.getString(response, "resp_code", null);
                        String message = JSONObjectHelper.getString(response, "message", null);
                        JSONObject data = JSONObjectHelper.getObject(response, "data");
                        JSONArray settings = JSONObjectHelper.getArray(data, "network_settings");

                        if ("SUCCESS".equals(respCode) && (settings != null)) {
                            Ic2PushSettingsOrganizationMap allSettings = new Ic2PushSettingsOrganizationMap();

                            for (int i = 0; i < settings.length(); ++i) {
                                try {
                                    JSONObject sObj = settings.getJSONObject(i);
                                    String organizationId = sObj.getString("organization_id");
                                    int groupId = sObj.getInt("group_id");
                                    JSONObject settingsObj = sObj.getJSONObject("notification_types");
                                    Ic2PushSettingsMap groupSettingsMap = new Ic2PushSettingsMap();
                                    // Every key under notification_types must hold a boolean; one
                                    // non-boolean value drops that group's whole entry.
                                    Iterator<String> keys = settingsObj.keys();

                                    while (keys.hasNext()) {
                                        String key = keys.next();

                                        groupSettingsMap.set(key, settingsObj.getBoolean(key));
                                    }

                                    allSettings.put(organizationId, groupId, groupSettingsMap);
                                } catch (JSONException ignored) {
                                }
                            }

                            listener.onSuccess(allSettings);
                        } else if ("INVALID_INPUT".equals(respCode) &&
                                "Device not found".equals(message)) { // Deleted
                            listener.onSuccess(new Ic2PushSettingsOrganizationMap());
                        } else {
                            listener.onFailed(ERROR_RESPONSE, respCode, message);
                        }
                    } else {
                        listener.onFailed(ERROR_RESPONSE, null, "Missing response");
                    }
                },
                error -> {
                    processUntrustedConnectionError(error);
                    listener.onFailed(getFailedCode(error), null, getFailedMessage(error));
                });

        request.setTag(mainTag);
        queue.add(request);
    }

    /**
     * Stores one group's notification switches with a PUT whose JSON body holds device_id and a
     * data object with organization_id, group_id and notification_types, the last built by
     * groupMap.buildJSONObject.
     */
    public void setPushSettings(String ic2Domain, String accessToken, String registrationToken, String organizationId, int groupId,
                                Ic2PushSettingsMap groupMap,
                                CommandGenericListener listener) {
        if (DemoData.processSetPushSettings(accessToken, organizationId, groupId, groupMap, listener)) {
            return;
        }

        String url = String.format(Locale.ENGLISH, "https://%s/rest/ic2app/%s/settings", ic2Domain, registrationToken);
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            json.put("device_id", registrationToken);
            // data is attached before its fields are set; org.json's put keeps a reference to the
            // same object, so the later puts still appear in the body.
            json.put("data", data);

            data.put("organization_id", organizationId);
            data.put("group_id", groupId);
            data.put("notification_types", groupMap.buildJSONObject());
        } catch (JSONException ignored) {
        }

        Ic2JsonObjectRequest request = new Ic2JsonObjectRequest(
                Request.Method.PUT,
                url,
                accessToken,
                json,
                response -> {
                    if (response != null) {
                        String respCode = JSONObjectHelper.getString(response, "resp_code", null);

                        // Only resp_code SUCCESS counts; a missing or different code is reported
                        // as ERROR_RESPONSE.
                        if ((respCode != null) && respCode.equals("SUCCESS")) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(ERROR_RESPONSE, "Error loading response");
                        }
                    } else {
                        listener.onFailed(ERROR_RESPONSE, "Missing response");
                    }
                },
                error -> {
                    processUntrustedConnectionError(error);
                    // Errors report ERROR_RESPONSE and Volley's message rather than the mapped
                    // code, as in unregisterPushDevice.
                    listener.onFailed (ERROR_RESPONSE, "Error " + error.getMessage());
                });

        request.setTag(mainTag);
        queue.add(request);
    }
}
