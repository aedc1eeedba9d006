package stubserver;

/**
 * Part of the STAND-IN SERVER: the routes of one area of the app. An implementation adds its routes to the
 * router and is listed once in {@link StubServer#ROUTES}.
 */
public interface Routes {

    /** Adds routes, e.g. router.on("GET", StubServer.API + "/feed", call -> Reply.api(...)). */
    void addTo(Router router);
}
