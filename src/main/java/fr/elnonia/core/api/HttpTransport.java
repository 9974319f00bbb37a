package fr.elnonia.core.api;

import java.io.IOException;
import java.util.Map;

/**
 * Sends one HTTP request. An interface so the API clients can be run against a fake.
 */
public interface HttpTransport {

    /**
     * Every status comes back as a Response, errors included; only a request that could not be
     * made at all (no connection, timeout, broken stream) throws.
     *
     * @param body the request body, or null for none
     */
    Response send(String method, String url, Map<String, String> headers, String body) throws IOException;

    /** What the server answered. */
    final class Response {
        public final int status;
        /** The body as UTF-8 text, "" when there is none; never null. */
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }
    }
}
