package stubserver;

import static stubserver.StubServer.API;

/**
 * Part of the STAND-IN SERVER: the calls for one card, posting a card with
 * its image, and every image that the server's answers name (cards, avatars, badges, social photos).
 */
final class CardRoutes implements Routes {

    @Override
    public void addTo(Router router) {
        // data = the card, if the viewer may see it.
        router.on("GET", API + "/cards/([^/]+)", call -> {
            State.Card card = call.state.card(call.group(1));
            if (!call.state.visible(card, call.viewer())) {
                throw new Reply.Failure(404, "no card " + call.group(1));
            }
            return Reply.api(call.state.cardJson(card, call.viewer()));
        });
        // Posting a card: multipart file "image", optional "tags" ("a,b"), "privacy", "message", "instagram_id"
        // (an Instagram share) and "facebook"=1 (a Facebook post {account id}_{card id}, for a Facebook log-in).
        router.on("POST", API + "/cards", call -> {
            State.User user = call.user();
            byte[] image = call.file("image");
            if (image == null || image.length == 0) {
                throw new Reply.Failure(400, "image required");
            }
            String privacy = call.param("privacy") == null ? "public" : call.param("privacy");
            if (!privacy.matches("public|friends|private")) {
                throw new Reply.Failure(400, "privacy must be public, friends or private");
            }
            State.Card card = new State.Card(call.state.newId(), user, 0x808080, privacy,
                    State.tags(call.param("tags")), call.param("message"), System.currentTimeMillis());
            card.image = image;
            card.thumbnail = State.thumbnail(image);
            card.instagramId = call.param("instagram_id");
            for (State.Social account : call.state.socialById.values()) {
                if ("1".equals(call.param("facebook")) && account.user == user) {
                    card.facebookPostId = account.id + "_" + card.id;
                }
            }
            call.state.post(card, card.created);
            return Reply.api(call.state.cardJson(card, user));
        });
        // Images on any host: /images/card/{id}_n.jpg (_s: small), /images/user/{id}_{version}.jpg,
        // /images/badge/{achievement}_{level}_{small|large|inactive|activity}.png, /images/social/{photo}_{size}.jpg.
        router.on("GET", "[^/]+/images/(card|user|badge|social)/([^/]+\\.(jpg|png))", call -> {
            byte[] image = call.state.image(call.group(1) + "/" + call.group(2));
            if (image == null) {
                throw new Reply.Failure(404, "no image " + call.path);
            }
            boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            return Reply.bytes(png ? "image/png" : "image/jpeg", image);
        });
    }
}
