package stubserver;

import static stubserver.StubServer.API;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Part of the STAND-IN SERVER: the calls for the logged-in feed, the newest cards, a card's
 * likers, and Facebook Graph comments and pictures (Graph answers in Graph's own form, not the envelope).
 */
final class FeedRoutes implements Routes {

    static final String GRAPH = "graph\\.facebook\\.com";

    @Override
    public void addTo(Router router) {
        // the cards of the user and of whom the user follows, newest first; card_id/type=older_than pages.
        router.on("GET", API + "/feed", call -> {
            State.User user = call.user();
            List<State.Card> feed = call.state.newest(user).stream()
                    .filter(card -> card.owner == user || user.followings.containsKey(card.owner))
                    .collect(Collectors.toList());
            return Reply.api(call.state.cardsJson(State.page(feed, call, 20), user));
        });
        // every card the viewer may see, newest first.
        router.on("GET", API + "/newest", call -> Reply.api(
                call.state.cardsJson(State.page(call.state.newest(call.viewer()), call, 21), call.viewer())));
        // {"likes":[{"user":USER,"created_at"}],"likes_count"} oldest first.
        router.on("GET", API + "/cards/([^/]+)/likes", call -> {
            State.Card card = call.state.card(call.group(1));
            List<Object> likes = new ArrayList<>();
            card.likes.forEach((user, time) -> likes.add(Reply.obj("user", call.state.userJson(user, call.viewer()),
                    "created_at", State.date(time))));
            return Reply.api(Reply.obj("likes", likes, "likes_count", likes.size()));
        });

        // GET /{id}?fields=comments -> {"id","comments":{"data":[{"id","from":{"id","name"},"message",
        // "created_time"}]}}; GET /me -> {"id","name"}.
        router.on("GET", GRAPH + "/([^/]+)", call -> {
            State.Social account = facebook(call);
            if (account == null) {
                return tokenError();
            }
            String id = call.group(1);
            if (id.equals("me")) {
                return Reply.json(200, Reply.obj("id", account.id, "name", account.name));
            }
            List<Object> data = new ArrayList<>();
            for (State.Comment comment : call.state.comments.getOrDefault(id, new ArrayList<>())) {
                data.add(Reply.obj("id", comment.id, "from", Reply.obj("id", comment.from.id, "name",
                        comment.from.name), "message", comment.message, "created_time", State.date(comment.time)));
            }
            boolean withComments = String.valueOf(call.param("fields")).contains("comments");
            return Reply.json(200, Reply.obj("id", id, "comments", withComments ? Reply.obj("data", data) : null));
        });
        // form message -> {"id"}. A comment on a card's post ({card id} or {anything}_{card id}) is an event.
        router.on("POST", GRAPH + "/([^/]+)/comments", call -> {
            State.Social account = facebook(call);
            if (account == null) {
                return tokenError();
            }
            String message = call.param("message");
            if (message == null || message.isEmpty()) {
                return Reply.json(400, Reply.obj("error", Reply.obj("message", "(#100) Missing message",
                        "type", "OAuthException", "code", 100)));
            }
            String id = call.group(1);
            List<State.Comment> list = call.state.comments.computeIfAbsent(id, key -> new ArrayList<>());
            State.Comment comment = new State.Comment(id + "_" + call.state.newId(), account, message,
                    System.currentTimeMillis());
            list.add(comment);
            State.Card card = call.state.cards.get(parseId(id.substring(id.lastIndexOf('_') + 1)));
            if (card != null) {
                State.Event event = call.state.event(card.owner, "new_comment", comment.time);
                event.card = card;
                event.name = account.name;
                event.message = message;
                event.commentId = comment.id;
            }
            return Reply.json(200, Reply.obj("id", comment.id));
        });
        // /{user id}/picture and /me/picture (avatar), /{post id}/picture (a card's Facebook post:
        // the card), /{photo id}/picture (the photo, e.g. type=album).
        router.on("GET", GRAPH + "/([^/]+)/picture", call -> {
            String id = call.group(1);
            State.Social account = id.equals("me") ? facebook(call) : call.state.socialById.get(id);
            if (account != null) {
                return Reply.bytes("image/jpeg", State.solid(account.colour, 100, "jpg"));
            }
            for (State.Card card : call.state.cards.values()) {
                if (id.equals(card.facebookPostId)) {
                    return Reply.bytes("image/jpeg", call.state.image("card/" + card.id + "_n.jpg"));
                }
            }
            State.Photo photo = call.state.photos.get(id);
            if (photo == null) {
                return id.equals("me") ? tokenError() : Reply.json(404, Reply.obj("error", Reply.obj("message",
                        "(#803) Some of the aliases you requested do not exist: " + id, "type", "OAuthException",
                        "code", 803)));
            }
            return Reply.bytes("image/jpeg", call.state.image("social/" + photo.id + "_200.jpg"));
        });
    }

    /** The Facebook account of the call's access_token (any token names one; new tokens make new accounts). */
    static State.Social facebook(Call call) {
        return call.state.social("facebook", call.param("access_token"));
    }

    static Reply tokenError() {
        return Reply.json(400, Reply.obj("error", Reply.obj("message",
                "An active access token must be used to query information about the current user.",
                "type", "OAuthException", "code", 2500)));
    }

    private static long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
