/*
 * Sends GET and form-encoded POST requests over one shared OkHttpClient whose connections to the
 * API host must match one of three pinned keys. Each URL is the base, read from the
 * storysaver.api.base system property or a built-in default, with the endpoint text appended.
 * OkHttp runs each call on its own thread and the body is read there. The chosen ApiCallback
 * method is then posted to the held Activity's UI thread. sha256Salted separately hashes a token
 * with a fixed suffix into lowercase hex.
 */
package in.callelin.storysaver.utils;

import android.app.Activity;

import okhttp3.FormBody;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ApiClient {

    private final OkHttpClient client;

    /**
     * Used only for runOnUiThread, so every ApiCallback method runs on this activity's main
     * thread.
     */
    private Activity activity;

    /**
     * onJsonResponse gets a 2xx body, onResponse gets the body of any other HTTP status, and
     * onError covers transport failures and a JSONException thrown by onJsonResponse.
     */
    public interface ApiCallback {
        void onResponse(String response);

        void onError();

        void onJsonResponse(String response) throws JSONException;
    }

    public ApiClient(Activity activity) {
        this.activity = activity;

        String domain = "api-host.example";

        // A handshake with this domain succeeds only if the server's chain holds a public key
        // whose SHA-256 hash matches one of these pins; otherwise the call fails and reaches
        // onError.
        CertificatePinner pinner = new CertificatePinner.Builder()
                .add(domain, "sha256/iQ4rzUS4odjnCXDbnFsKFmoO7T5SNLLZzE95pxkiRtw=")
                .add(domain, "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
                .add(domain, "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                .build();

        // A connect, read or write timeout of 30 seconds surfaces as an IOException and so goes to
        // onError.
        client = new OkHttpClient.Builder()
                .certificatePinner(pinner)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public void get(String endpoint, ApiCallback callback) {
        Headers headers = Headers.of(new HashMap<>());
        // The endpoint is appended as is; with the default base, which ends in /api/, an endpoint
        // of user/list becomes .../api/user/list, so a leading slash would double it.
        Request request = new Request.Builder()
                .url(System.getProperty("storysaver.api.base", "https://api-host.example/storysaver/api/") + endpoint)
                .headers(headers)
                .get()
                .build();
        // Transport failures reach onError; any received response goes to onJsonResponse or
        // onResponse depending on response.isSuccessful().
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be consumed only once and must not be read on the main thread, so
                // it is read in full here and the string is captured by the posted Runnable.
                final String body = response.body().string();

                if (response.isSuccessful()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A malformed success body that makes the callback throw JSONException
                            // is reported as onError.
                            try {
                                callback.onJsonResponse(body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError();
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                }
            }
        });
    }

    public void post(String endpoint, Map<String, String> params, ApiCallback callback) {
        // Each map entry becomes one url-encoded form field in the map's iteration order; an empty
        // map sends an empty form.
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        FormBody formBody = formBuilder.build();
        Headers headers = Headers.of(new HashMap<>());
        Request request = new Request.Builder()
                .url(System.getProperty("storysaver.api.base", "https://api-host.example/storysaver/api/") + endpoint)
                .headers(headers)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();

                if (response.isSuccessful()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onJsonResponse(body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError();
                            }
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body);
                        }
                    });
                }
            }
        });
    }

    /**
     * Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes ff; each byte gives
     * two digits, so a 32-byte digest yields 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Any exception while hashing makes this return null.
     */
    public String sha256Salted(String token) {
        try {
            token += "storysaver+";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // getBytes() uses the platform default charset, so non-ASCII tokens hash according to
            // that encoding.
            byte[] digested = digest.digest(token.getBytes());
            return toHex(digested);
        } catch (Exception e) {
            return null;
        }
    }
}
