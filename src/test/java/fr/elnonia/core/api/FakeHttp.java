/*
 * Lets tests change the answer between calls by reassigning the public script. send logs each
 * request before asking the script, so a request whose script throws is still recorded.
 */
package fr.elnonia.core.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A transport that answers from a script and records each request as "METHOD url body". */
public final class FakeHttp implements HttpTransport {

    public interface Script {
        Response answer(String url, String body) throws IOException;
    }

    public final List<String> sent = new ArrayList<String>();
    public Script script;

    public FakeHttp(Script script) {
        this.script = script;
    }

    @Override
    public Response send(String method, String url, Map<String, String> headers, String body) throws IOException {
        // A null body adds nothing, so such requests log as just method and url.
        sent.add(method + " " + url + (body == null ? "" : " " + body));
        return script.answer(url, body);
    }

    public static Response answer(int status, String body) {
        return new Response(status, body);
    }
}
