package com.bratador.libs;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts an HttpEntity through HttpURLConnection and hands back the status code and the body.
 */
public class HttpUtils {
    private final String userAgent;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * @param userAgent      the User-Agent header, or null for the platform's own
     * @param connectTimeout milliseconds, -1 for the default
     * @param readTimeout    milliseconds, -1 for the default
     */
    public HttpUtils(String userAgent, int connectTimeout, int readTimeout) {
        this.userAgent = userAgent;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * @param readData whether the body of the reply is read; without it only the code is known
     * @return never null: a connection that fails gives code -1
     */
    public HttpResponseData doHttpPost(String url, List<? extends Header> headers, HttpEntity entity, boolean readData) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // A negative timeout keeps the connection's own default. Zero is passed on, and for
            // HttpURLConnection zero means no limit.
            if (connectTimeout >= 0) con.setConnectTimeout(connectTimeout);
            if (readTimeout >= 0) con.setReadTimeout(readTimeout);
            con.setRequestMethod("POST");
            if (userAgent != null) con.setRequestProperty("User-Agent", userAgent);
            // The custom headers are set after User-Agent, so a User-Agent in the list replaces
            // the one set above. A null list adds no headers.
            for (int i = 0; headers != null && i < headers.size(); i++) {
                con.setRequestProperty(headers.get(i).getName(), headers.get(i).getValue());
            }
            if (entity != null) {
                // The content type is set after the custom headers, so the entity's content type
                // overrides any Content-Type among them.
                if (entity.getContentType() != null) {
                    con.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                // This must come before getOutputStream, which cannot open a stream for writing
                // without it.
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int code = con.getResponseCode();
            byte[] data = null;
            if (readData) {
                // A reply with a code of 400 or more carries its body on the error stream. That
                // stream can be null, and then data stays null.
                InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The copy ends on a read of 0 or -1.
                    for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
                    in.close();
                    data = bytes.toByteArray();
                }
            }
            return new HttpResponseData(code, data);
        } catch (Exception e) {
            return new HttpResponseData(-1, null);
        } finally {
            // This runs on every path, the returns included, so the connection is always released.
            if (con != null) con.disconnect();
        }
    }

    /**
     * Holds the code and raw body of one reply. data is null when the body was not read, there was
     * none, or the request failed.
     */
    public static class HttpResponseData {
        private final int code;
        private final byte[] data;
        private String dataString;

        HttpResponseData(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        /** The body decoded as UTF-8 on the first call; null when none was read. */
        public String getDataString() {
            // The body is decoded once, and later calls return the kept string.
            if (dataString == null && data != null) {
                try {
                    dataString = new String(data, "UTF-8");
                } catch (Exception e) {
                }
            }
            return dataString;
        }
    }
}
