/*
 * Blocking HTTPS helpers: one checks connectivity, the other sends one request and returns a
 * NetworkResponse. sendRequest opens an HttpsURLConnection, sets headers and 3-second timeouts,
 * and writes a UTF-8 body for POST and PUT. It reads the reply from the input or the error stream
 * and disconnects on every path. An IOException is not thrown to the caller; it becomes code -1
 * with the exception attached.
 */
package csdk.glucentralservices.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {

    private static final int REQUEST_TIME_OUT_MS = 3000; // 3 seconds

    /**
     * Returns true only when there is an active network and it reports that it is connected.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * The URL must open an HttpsURLConnection; otherwise the cast throws ClassCastException, which
     * the IOException handler does not catch. Headers must be non-null, and so must the body for
     * POST and PUT.
     */
    public static NetworkResponse sendRequest(String httpMethod, URL url, Map<String, String> headers, String body) {
        HttpsURLConnection conn = null;

        // The comparison is case-sensitive, so "post" sends no body. For other methods the body
        // argument is ignored.
        boolean doWriteBody = TextUtils.equals(httpMethod, "POST") || TextUtils.equals(httpMethod, "PUT");

        try {
            conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setRequestMethod(httpMethod);
                for (Map.Entry<String, String> kv : headers.entrySet()) {
                    conn.setRequestProperty(kv.getKey(), kv.getValue());
                }

                conn.setAllowUserInteraction(false);
                // A stalled connect or read fails after about 3000 ms with a timeout IOException,
                // which becomes code -1.
                conn.setConnectTimeout(REQUEST_TIME_OUT_MS);
                conn.setReadTimeout(REQUEST_TIME_OUT_MS);
                conn.setUseCaches(false);

                if (doWriteBody) {
                    // Output must be enabled before connect, or getOutputStream cannot be used.
                    conn.setDoOutput(true);

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    try {
                        os.write(body.getBytes("UTF-8"));
                    }
                    finally {
                        os.close();
                    }
                } else {
                    conn.connect();
                }

                int responseCode = conn.getResponseCode();

                String responseString;
                InputStream in = null;
                try {
                    // Codes from 400 up are read from the error stream. A 404, for example, comes
                    // back as code 404 with its error body and a null exception.
                    if (responseCode < 400) {
                        in = conn.getInputStream();
                    } else {
                        in = conn.getErrorStream(); // the error body; null when there is none
                    }
                    responseString = in != null ? readAsStringAndClose(in) : "";
                }
                finally {
                    // Closes the stream even when reading throws before readAsStringAndClose has
                    // closed it.
                    if (in != null) {
                        in.close();
                    }
                }

                return new NetworkResponse(responseCode, responseString, null);
            }
            finally {
                if (conn != null) {
                    // Runs on both success and IOException, so the connection is released on every
                    // path.
                    conn.disconnect();
                }
            }
        }
        catch (IOException ex) {
            // Failures carry a null body, matching the NetworkResponse contract for negative
            // codes.
            return new NetworkResponse(-1, null, ex);
        }
    }

    /**
     * Decodes the stream as UTF-8 in chunks of up to 1024 chars, then closes the reader and the
     * stream even if reading fails.
     */
    private static String readAsStringAndClose(InputStream in) throws IOException {
        Reader rdr = null;

        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int count;

            rdr = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            // read returns -1 only at end of stream, which ends the loop.
            while ((count = rdr.read(buf)) >= 0) {
                sb.append(buf, 0, count);
            }

            String responseString = sb.toString();
            return responseString;
        }
        finally {
            if (rdr != null) {
                rdr.close();
            }
            in.close();
        }
    }
}
