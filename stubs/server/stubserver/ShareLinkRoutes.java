package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the STAND-IN SERVER: the share links of model.ShareLinkService. POST
 * photoshare.example/api/v4/links (multipart "id", "timeout" in seconds, 0 = no limit, file "photo")
 * stores the picture; GET photoshare.example/l/{id} shows it until the timeout has passed, then 404.
 */
final class ShareLinkRoutes implements Routes {

    private static final class Link {
        final byte[] photo;
        final long expires;

        Link(byte[] photo, long expires) {
            this.photo = photo;
            this.expires = expires;
        }
    }

    private final Map<String, Link> links = new HashMap<>();

    @Override
    public void addTo(Router router) {
        router.on("POST", "photoshare\\.example/api/v4/links", call -> {
            String id = call.param("id");
            byte[] photo = call.file("photo");
            if (id == null || photo == null) {
                throw new Reply.Failure(400, "id and photo required");
            }
            int timeout = call.intParam("timeout", 0);
            links.put(id, new Link(photo, timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000L));
            return Reply.api(null);
        });
        router.on("GET", "photoshare\\.example/l/([^/]+)", call -> {
            Link link = links.get(call.group(1));
            if (link == null || link.expires <= System.currentTimeMillis()) {
                throw new Reply.Failure(404, "no such link");
            }
            return Reply.bytes("image/jpeg", link.photo);
        });
    }
}
