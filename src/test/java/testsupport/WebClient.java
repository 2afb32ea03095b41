/*
 * Sends HTTP requests to a server on localhost at the given port through one HttpClient, so
 * cookies set by one response, such as the session from signIn, go with every later request. post
 * and postForm send URL-encoded forms, exchange sends raw bytes or a GET, and get returns a body.
 */
package testsupport;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/** A browser session against a started server: cookies kept, redirects followed. */
public class WebClient {

    /**
     * NORMAL follows redirects except from HTTPS to HTTP; the CookieManager belongs to this client
     * only.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final int port;

    public WebClient(int port) {
        this.port = port;
    }

    public String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts the name/value pairs as a form. */
    public String post(String path, String... pairs) throws Exception {
        return postForm(path, pairs).body();
    }

    /** Posts the name/value pairs as a form; the whole response. */
    public HttpResponse<String> postForm(String path, String... pairs) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Pairs alternate name and value: ("a b", "x&y") gives a+b=x%26y; an odd count fails on
        // the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Sends the body with its content type (a GET when the body is null); the whole response. */
    public HttpResponse<String> exchange(String path, String contentType, byte[] body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // With a null body the request stays a GET and contentType is ignored.
        if (body != null) {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public String signIn(String user, String password) throws Exception {
        // The redirect is followed, so the result is the page after the sign-in, not the redirect
        // itself.
        return post("/event/j_security_check", "j_username", user, "j_password", password);
    }
}
