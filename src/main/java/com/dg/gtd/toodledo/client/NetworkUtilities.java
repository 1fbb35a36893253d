/*
 * Sends HTTP requests through one lazily built OkHttp client and reports outcomes back to the
 * caller. createHttpClient reads the proxy that checkCurrentProxyConfiguration found only when it
 * first builds the shared client, so the proxy must be set before that first build to take effect.
 * submitRequest runs execute on a new thread; execute fetches a URL and treats a top-level
 * errorCode key as failure. It then posts the outcome through a Handler to the context, cast to
 * SyncOperationCaller. Before a sync, checkConnection requires an active network, refreshes the
 * proxy, and either holds a wifi lock or test-fetches a page. The remaining helpers read errorCode
 * and errorDesc from a JSON object or an array of objects.
 */
package com.dg.gtd.toodledo.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dg.android.common.Logger;
import com.dg.android.common.StringUtils;
import com.dg.gtd.exception.BusinessException;
import com.dg.gtd.exception.HttpResponseException;
import com.dg.gtd.exception.KeyExpiredException;
import com.dg.gtd.exception.NoConnectionException;
import com.dg.gtd.toodledo.sync.SyncOperationCaller;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {

    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_USERID = "userid";
    public static final String JSON_KEY_TOKEN = "token";
    /**
     * A response that has this key is treated as an API error by execute, buildErrorMsg and
     * hasApiError.
     */
    public static final String JSON_KEY_ERRORCODE = "errorCode";
    public static final String JSON_KEY_ERRORDESC = "errorDesc";
    public static final int DATA_TIMEOUT = 40000;
    public static final int CONNECTION_TIMEOUT = 10000;
    private static final String TAG = NetworkUtilities.class.getSimpleName();
    /**
     * Written by checkCurrentProxyConfiguration and read only while the shared client does not yet
     * exist.
     */
    private static Proxy proxy;

    /**
     * Base client built once. Callers receive clients derived from it, never this instance itself.
     */
    private static OkHttpClient client;

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_URLENCODED
            = MediaType.parse("application/x-www-form-urlencoded");

    public static String syncLock = null;

    /**
     * newBuilder().build() gives a separate client that shares the base client's settings,
     * connection pool and dispatcher. A caller can therefore change options on its copy without
     * affecting anyone else. Once the base client exists, later proxy changes are not applied to
     * it.
     */
    public static OkHttpClient createHttpClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (proxy != null) {
                builder = builder.proxy(proxy);
            }
            client = builder.build();
        }
        // build a new client from the common one to adjust individual options
        return client.newBuilder().build();
    }

    public static void checkCurrentProxyConfiguration(Context context) {
        // Resetting first means a network without a proxy clears a proxy found earlier. On a
        // non-wifi network, or with no active network, the proxy stays null.
        proxy = null;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                String proxyHost;
                int proxyPort;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    proxyHost = System.getProperty("http.proxyHost");
                    String portStr = System.getProperty("http.proxyPort");
                    // A missing port property becomes -1, which fails the later port > 0 test. A
                    // port string that is not numeric makes parseInt throw NumberFormatException
                    // out of this method.
                    proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
                } else {
                    //noinspection deprecation
                    proxyHost = android.net.Proxy.getHost(context);
                    //noinspection deprecation
                    proxyPort = android.net.Proxy.getPort(context);
                }
                if (StringUtils.isNotEmpty(proxyHost) && proxyPort > 0) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                }
            }
        }
    }


    /**
     * Perform 'operation' in a background thread. Fire and forget.
     *
     * @param operation
     */
    public static Thread performOnBackgroundThread(final Runnable operation) {
        // Each call starts a new thread. An exception thrown by the operation ends that thread
        // without reaching the caller, and the returned Thread is only useful for joining or
        // interrupting it.
        final Thread t = new Thread() {
            public void run() {
                operation.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Returns true unless the body is a JSON object that has errorCode, or some step throws. An
     * array or any other value counts as success and is passed on for the receiver to inspect. On
     * exceptions, the receiver gets a null tokenizer and the exception's message instead.
     */
    public static boolean execute(final int requestCode, String url, Handler h, Context context) {
        try {
            String response = executeUrl(url);
            final JSONTokener jsonTokener = new JSONTokener(response);
            // Two tokenizers are needed because nextValue consumes input. This one is read here to
            // inspect the body, and the first is passed on still unread, so the receiver parses
            // from the start.
            final JSONTokener jsonTokenerErr = new JSONTokener(response);

            final Object r = jsonTokenerErr.nextValue();
            if (r instanceof JSONObject) {
                JSONObject errobj = (JSONObject) r;
                // always send result
                if (errobj.has(JSON_KEY_ERRORCODE)) {
                    sendResult(requestCode, false, jsonTokener, null, h, context);
                    return false;
                }
            }
            Logger.v(TAG, "Successful authentication");
            sendResult(requestCode, true, jsonTokener, null, h, context);
            return true;
        } catch (NullPointerException ex) {
            Logger.e(TAG, "NullPointerException", ex);
            sendResult(requestCode, false, null, ex.getLocalizedMessage(), h, context);
        } catch (HttpResponseException ex) {
            Logger.e(TAG, "HttpResponseException", ex);
            sendResult(requestCode, false, null, ex.getLocalizedMessage(), h, context);
        } catch (IOException ex) {
            Logger.e(TAG, "IOException", ex);
            sendResult(requestCode, false, null, ex.getLocalizedMessage(), h, context);
        } catch (JSONException ex) {
            Logger.e(TAG, "JSONException", ex);
            sendResult(requestCode, false, null, ex.getLocalizedMessage(), h, context);
        } catch (Exception ex) {
            Logger.e(TAG, "Exception", ex);
            sendResult(requestCode, false, null, ex.getLocalizedMessage(), h, context);
        }
        return false;
    }

    /**
     * Issues a GET request. Any status other than 200 closes the response and throws
     * HttpResponseException with the status as its message; for example, 404 gives "404". The body
     * is decoded as UTF-8 whatever charset the server declares.
     */
    public static String executeUrl(String url)
            throws IOException, HttpResponseException {
        Logger.d(TAG, "request:" + url);
        OkHttpClient client = createHttpClient();
        Request request = new Request.Builder().url(url).build();
        // The response and body are this call's own, so that requests on other threads keep theirs.
        Response httpResponse = client.newCall(request).execute();
        if (httpResponse == null) {
            throw new NullPointerException("HttpResponse is null");
        }
        if (httpResponse.code() != 200) {
            httpResponse.close();
            throw new HttpResponseException(Integer.toString(httpResponse.code()));
        }
        ResponseBody body = httpResponse.body();
        if (body == null) {
            throw new NullPointerException("HttpEntity is null");
        }
        String response = new String(body.bytes(), "UTF-8");
        Logger.d(TAG, "response:" + response);
        return response;
    }

    /**
     * POSTs a form containing the single given field. Non-200 responses are handled as in the GET
     * version. body.string() decodes using the charset from the response's content type and falls
     * back to UTF-8.
     */
    public static String executeUrl(String url, String fieldName, String fieldValue)
            throws HttpResponseException, IOException {
        Logger.d(TAG, "request:" + url);

        FormBody formBody = new FormBody.Builder()
                .add(fieldName, fieldValue)
                .build();

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .url(url)
                .post(formBody)
                .build();
        Response httpResponse = createHttpClient().newCall(request).execute();
        if (httpResponse == null) {
            throw new NullPointerException("HttpResponse is null");
        }
        if (httpResponse.code() != 200) {
            httpResponse.close();
            throw new HttpResponseException(Integer.toString(httpResponse.code()));
        }
        ResponseBody body = httpResponse.body();
        if (body == null) {
            throw new NullPointerException("HttpEntity is null");
        }
        String response = body.string();
        Logger.d(TAG, "response:" + response);
        return response;
    }

    /**
     * Runs onResult on the Handler's thread. If either the Handler or the context is null, the
     * result is silently dropped. A context that does not implement SyncOperationCaller causes a
     * ClassCastException on the handler thread, not here.
     */
    private static void sendResult(final int requestCode, final Boolean ok, final JSONTokener jtok,
                                   final String err, final Handler h, final Context context) {
        if ((h != null) && (context != null)) {
            h.post(new Runnable() {
                public void run() {
                    ((SyncOperationCaller) context).onResult(requestCode, ok, jtok, err);
                }
            });
        }
    }

    /**
     * Returns as soon as the thread starts. The outcome arrives later through the Handler, and the
     * boolean from execute is discarded.
     */
    public static Thread submitRequest(final int requestCode, final String request,
                                       final Handler h, final Context context) {
        return performOnBackgroundThread(new Runnable() {
            public void run() {
                execute(requestCode, request, h, context);
            }
        });
    }

    /**
     * retrieve error messages and concatenate them
     *
     * @throws BusinessException
     */
    public static String getErrorMsg(String jsonString) throws JSONException, BusinessException {
        StringBuilder err = new StringBuilder();
        final JSONTokener jtok = new JSONTokener(jsonString);
        final Object r = jtok.nextValue();
        if (r instanceof JSONObject) {
            JSONObject robj = (JSONObject) r;
            buildErrorMsg(err, robj);
        } else if (r instanceof JSONArray) {
            JSONArray arr = (JSONArray) r;
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject robj = (JSONObject) arr.get(i);
                buildErrorMsg(err, robj);
            }
        }
        return err.toString();
    }

    public static void buildErrorMsg(StringBuilder err, JSONObject robj)
            throws JSONException, BusinessException {
        if (robj.has(JSON_KEY_ERRORCODE)) {
            // A newline is added only between messages, so neither a leading nor a trailing
            // newline appears.
            if (err.length() > 0) {
                err.append("\n");
            }
            err.append(getErrorMsg(robj));
        }
    }

    /**
     * Formats the error as code=desc; for example, code 4 with "Bad" gives "4=Bad". A missing
     * errorDesc throws JSONException. Code 2 throws KeyExpiredException carrying that text, which
     * also aborts any concatenation in progress, so earlier messages are lost.
     */
    public static String getErrorMsg(JSONObject robj) throws JSONException, BusinessException {
        Long code = Long.valueOf(robj.getLong(JSON_KEY_ERRORCODE));
        String desc = robj.getString(JSON_KEY_ERRORDESC);
        String errString = Long.toString(code) + "=" + desc;
        if (code == 2) {
            throw new KeyExpiredException(errString);
        }
        return errString;
    }

    /**
     * check json answer for API errors. Return true if an API error is found
     * whose code is not in the given list.
     *
     * @param jsonString
     * @param apiErrors
     * @return true if an API error outside the given list is found.
     * @throws JSONException
     */
    public static boolean hasApiError(String jsonString, List<String> apiErrors)
            throws JSONException {
        final JSONTokener jtok = new JSONTokener(jsonString);
        final Object r = jtok.nextValue();
        if (r instanceof JSONObject) {
            JSONObject robj = (JSONObject) r;
            if (robj.has(JSON_KEY_ERRORCODE)) {
                Long code = robj.getLong(JSON_KEY_ERRORCODE);
                return !apiErrors.contains(code.toString());
            }
        } else if (r instanceof JSONArray) {
            JSONArray arr = (JSONArray) r;
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject robj = (JSONObject) arr.get(i);
                if (robj.has(JSON_KEY_ERRORCODE)) {
                    if (hasApiError(robj, apiErrors)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Single-object form of the same test: false when errorCode is absent or listed.
     */
    public static boolean hasApiError(JSONObject robj, List<String> apiErrors)
            throws JSONException {
        if (robj.has(JSON_KEY_ERRORCODE)) {
            Long code = robj.getLong(JSON_KEY_ERRORCODE);
            return !apiErrors.contains(code.toString());
        }
        return false;
    }

    public static void maybeCreateHttpsClient() {}

    /**
     * Inspects the callers environment for a suitable connection. Returns an acquired wifi lock. Throws a no connection exception, if no suitable connection is found.
     *
     * @param context
     * @return wifilock, if one has been acquired
     * @throws NoConnectionException if no connection can be found to sync.
     */
    public static WifiManager.WifiLock checkConnection(Context context) throws NoConnectionException {
        if (!NetworkUtilities.isConnected(context))
            throw new NoConnectionException("No connections");

        NetworkUtilities.checkCurrentProxyConfiguration(context);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager.WifiLock wifiLock = null;
        NetworkInfo network = cm.getActiveNetworkInfo();

        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiLock = acquireWifiLock(context);
            // On wifi, a null lock means wifi is disabled, no WifiManager was available, or the
            // test fetch failed while the lock was held. All three cases are turned into
            // NoConnectionException.
            if (wifiLock == null) throw new NoConnectionException("acquireWifiLock returned null lock");

        } else {
            // If we are not on wifi, test the connection
            boolean openSuccessful = testConnectionSuccesfull(context, network.getTypeName());
            if (!openSuccessful) throw new NoConnectionException("no mobile connection");
        }
        return wifiLock;
    }


    /**
     * If we have wifi, lock it and keep it locked until we need the wireless
     * again. This will improve response times. If there is an error, this will
     * return null.
     *
     * @param context
     * @return WifiLock if we have wifi, null otherwise
     */
    private static WifiManager.WifiLock acquireWifiLock(Context context) {
        Log.i(TAG, "Acquiring WiFi lock");
        WifiManager.WifiLock wifilock = null;
        try {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifimanager == null) return null;
            if (wifimanager.isWifiEnabled()) {
                Log.i(TAG, String.format("wifimanager.isWifiEnabled() %s", wifimanager.isWifiEnabled()));
            } else {
                return null;
            }

            // acquire holds the wifi radio awake until release is called. The test fetch below
            // therefore runs with the lock already held.
            wifilock = wifimanager.createWifiLock("dgt_toodledo_lock");

            wifilock.acquire();

            boolean openSuccessful = testConnectionSuccesfull(context, "WIFI");
            if (!openSuccessful) {
                // The lock is let go before returning null, so a failed test leaves nothing held.
                releaseWifiLock(wifilock);
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error acquiring wifi lock", e);
        }
        return wifilock;
    }

    /**
     * Only exceptions count as failure. In the worst case, three failures take about 1.5 seconds
     * of sleep plus the time spent on the requests. An interrupt during the sleep is swallowed,
     * and the loop carries on.
     */
    private static boolean testConnectionSuccesfull(Context context, String connectionType) {
        boolean openSuccessfull = false;
        OkHttpClient client = createHttpClient();

        // Up to three attempts, with a 500 ms pause after each one that throws. The first attempt
        // that gets an answer ends the loop as a success.
        for (int i = 0; i < 3; i++) {
            try {
                Log.i(TAG, String.format("Test %s connection, attempt #%s", connectionType, i + 1));
                Request request = new Request.Builder().url("http://www.google.com").build();
                // The response is closed at once to free its connection. Its status is never read,
                // so even a 500 answer counts as a working connection.
                client.newCall(request).execute().close();
                Log.i(TAG, String.format("Test %s connection ok!", connectionType));
                openSuccessfull = true;

                break;
            } catch (Exception e) {
                Log.i(TAG, String.format("Test %s connection failed, attempt #%s: %s", connectionType, i + 1, e.getClass().getSimpleName()));
                try {
                    Thread.sleep(500);
                } catch (Exception ee) {
                }
            }
        }
        return openSuccessfull;
    }

    /**
     * A null lock is ignored. Any exception from release is swallowed, so releasing a lock that is
     * no longer held never reaches the caller.
     */
    public static void releaseWifiLock(WifiManager.WifiLock lock) {
        if (lock != null) {
            try {
                Log.i(TAG, "Releasing WiFi lock");
                lock.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true, if any connection is on, false otherwise.
     *
     * @param context
     * @return false, if no connection has been found. true otherwise
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if ((network != null) && (network.isAvailable()) && (network.isConnectedOrConnecting())) {
            return true;
        }

        Log.i(TAG, "We are not connected");
        return false;
    }

}
