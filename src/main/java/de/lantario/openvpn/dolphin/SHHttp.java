/*
 * Makes blocking HTTP requests with 10-second connect and read timeouts and returns the response
 * body decoded as UTF-8. A non-null param is sent as a form-encoded body; any status other than
 * 200 throws.
 */
package de.lantario.openvpn.dolphin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SHHttp {
    public static String getGeneralUrl(String url, String param) throws Exception {
        return request(url, "GET", null);
    }

    public static String postGeneralUrl(String url, String param) throws Exception {
        return request(url, "POST", param);
    }

    private static String request(String url, String method, String param) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (param != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(param.getBytes("UTF-8"));
                out.close();
            }
            // Only 200 counts as success; e.g. 204 throws "HTTP 204".
            if (connection.getResponseCode() != 200) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at end of stream, ending the loop; chunks of up to 4096 bytes are
            // collected.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs even when the status check throws.
            connection.disconnect();
        }
    }
}
