package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the STAND-IN SERVER: one request as the routes see it: method, host, path groups, the query and
 * form parameters (URL-encoded or multipart), the multipart files, and the user of the "sid" cookie.
 */
public final class Call {

    public final State state;
    public final String method;
    public final String host;
    public final String path;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final String sessionId;
    Matcher matcher;

    Call(State state, HttpExchange exchange, String host, byte[] body) {
        this.state = state;
        this.method = exchange.getRequestMethod();
        this.host = host;
        this.path = exchange.getRequestURI().getRawPath();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        String sid = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Arrays.asList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sid")) {
                    sid = pair[1];
                }
            }
        }
        this.sessionId = sid;
    }

    /** A group of the route's pattern, URL-decoded. */
    public String group(int index) {
        return decode(matcher.group(index));
    }

    /** A query or form parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int absent) {
        String value = params.get(name);
        try {
            return value == null ? absent : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Reply.Failure(400, name + " is not a number");
        }
    }

    /** A multipart file part, or null. */
    public byte[] file(String name) {
        return files.get(name);
    }

    public String sessionId() {
        return sessionId;
    }

    /** The logged-in user, or null. */
    public State.User viewer() {
        return state.sessionUser(sessionId);
    }

    /** The logged-in user; answers 401 when there is none. */
    public State.User user() {
        State.User user = viewer();
        if (user == null) {
            throw new Reply.Failure(401, "authorization required");
        }
        return user;
    }

    private void parseUrlEncoded(String text) {
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("(\r\n)?--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            Matcher name = java.util.regex.Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"")
                    .matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*filename=.*")) {
                files.put(name.group(1), content);
            } else {
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
