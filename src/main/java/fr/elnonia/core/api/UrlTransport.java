/*
 * Sends one HTTP request through HttpURLConnection: send sets the timeouts and headers, writes any
 * body as UTF-8 JSON, then takes the status and passes the normal or error stream to read, which
 * returns its text up to a size cap. The connection is disconnected whether the request succeeds
 * or throws.
 */
package fr.elnonia.core.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The program's own transport, over {@link HttpURLConnection}. Redirects are not followed across
 * protocols, so https never drops to http.
 */
public final class UrlTransport implements HttpTransport {

    /**
     * A connect or read that runs past these limits throws an IOException, which the API clients
     * turn into their failure value.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    /** Longer answers are cut here; nothing this mod reads comes near it. */
    private static final int MAX_BODY = 2 * 1024 * 1024;

    public UrlTransport() {}

    @Override
    public Response send(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // A null body, as for a GET, sends neither a body nor a Content-Type.
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The length is the UTF-8 byte count, not the character count, since a non-ASCII
                // character takes more than one byte.
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = c.getResponseCode();
            // Statuses of 400 and up keep their body on the error stream, which may be absent.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Response(status, read(in));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size is checked before each write, so the kept text can pass MAX_BODY by less
            // than one 8192-byte buffer; the rest of the stream is not read.
            while ((n = in.read(buf)) != -1 && out.size() < MAX_BODY) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
