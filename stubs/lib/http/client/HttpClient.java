/*
 * Stand-in for the HTTP library's client (the real library can't be had): a real HTTP POST,
 * url-encoded or multipart when files are in, with retries and a timeout, answered on the main
 * thread. The system property lib.http.host (for example http://127.0.0.1:8765) replaces the
 * scheme and host of every URL, so that the app talks to a server on this machine.
 */
package lib.http.client;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.http.client.core.RequestParams;
import lib.http.client.core.ResponseCallback;

public class HttpClient {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private String charset = "UTF-8";
    private int maxRetries = 0;
    private int timeout = 30 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public static String target(String url) {
        String host = System.getProperty("lib.http.host");
        return host == null || host.isEmpty() ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", host);
    }

    public <T> void post(final String url, final RequestParams params, final ResponseCallback<T> callback) {
        callback.onStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                IOException last = null;
                int code = 0;
                for (int attempt = 0; attempt <= maxRetries; attempt++) {
                    try {
                        final String body = send(target(url), params);
                        handler.post(new Runnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void run() {
                                callback.onSuccess((T) body);
                            }
                        });
                        return;
                    } catch (HttpStatusException e) {
                        last = e;
                        code = e.status;
                        break;
                    } catch (IOException e) {
                        last = e;
                    }
                }
                final IOException error = last;
                final int errorNo = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error, errorNo, error.getMessage());
                    }
                });
            }
        });
    }

    private String send(String url, RequestParams params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        byte[] body;
        if (params.getFiles().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.getFields().entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), charset))
                        .append('=').append(URLEncoder.encode(e.getValue(), charset));
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            body = sb.toString().getBytes(charset);
        } else {
            String boundary = "----stand-in-" + System.nanoTime();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Map.Entry<String, String> e : params.getFields().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n").getBytes(charset));
                out.write(e.getValue().getBytes(charset));
                out.write("\r\n".getBytes(charset));
            }
            for (Map.Entry<String, File> e : params.getFiles().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(charset));
                out.write(Files.readAllBytes(e.getValue().toPath()));
                out.write("\r\n".getBytes(charset));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(charset));
            body = bytes.toByteArray();
        }
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.close();
        int status = conn.getResponseCode();
        if (status >= 300) {
            conn.disconnect();
            throw new HttpStatusException(status);
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            result.write(buf, 0, n);
        }
        in.close();
        conn.disconnect();
        return result.toString(charset);
    }

    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
