package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the STAND-IN SERVER: one answer (status, type, body, headers), the API envelope described at the
 * top of {@link StubServer}, and a small JSON writer over maps, collections, strings, numbers and booleans.
 */
public final class Reply {

    /** Thrown by a handler for an error answer: the envelope on *.example, {"error":{...}} elsewhere. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The API's success envelope around data (a map, a collection or null). */
    public static Reply api(Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("error_code", 0);
        envelope.put("data", data);
        return json(200, envelope);
    }

    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply html(String text) {
        return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply redirect(String location) {
        return new Reply(302, "text/plain", new byte[0]).header("Location", location);
    }

    static Reply error(String host, int status, String message) {
        if (host.endsWith(".example")) {
            return json(status, obj("error_code", status, "error_msg", message));
        }
        // Errors from every host outside *.example get the Graph-style
        // {"error":{"message","code"}} shape here, while real Facebook Graph API errors also carry
        // a "type" field such as OAuthException.
        return json(status, obj("error", obj("message", message, "code", status)));
    }

    /** An ordered JSON object from name, value pairs; pairs whose value is null are left out. */
    public static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                map.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return map;
    }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.charAt(out.length() - 1) == '{' ? "" : ",");
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Object element : (Collection<?>) value) {
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ",");
                write(out, element);
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
