package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the STAND-IN SERVER: picks the first route whose method matches and whose pattern matches the
 * whole of host + raw path (no port, no query), e.g. "graph\\.facebook\\.com/me/albums". The pattern's
 * groups reach the handler as {@link Call#group(int)}, URL-decoded.
 */
public final class Router {

    /** Handles one call; throws {@link Reply.Failure} for an error answer. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public void on(String method, String hostAndPath, Handler handler) {
        routes.add(new Route(method, Pattern.compile(hostAndPath), handler));
    }

    Reply dispatch(Call call) throws Exception {
        String target = call.host + call.path;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(target);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.method.equals(call.method)) {
                    call.matcher = matcher;
                    try {
                        return route.handler.handle(call);
                    } catch (Reply.Failure failure) {
                        return Reply.error(call.host, failure.status, failure.getMessage());
                    }
                }
            }
        }
        return Reply.error(call.host, pathKnown ? 405 : 404, "no such call: " + call.method + " " + target);
    }
}
