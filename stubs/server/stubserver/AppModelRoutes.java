package stubserver;

import static stubserver.StubServer.API;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Part of the STAND-IN SERVER: the calls (log-in, profile,
 * follow, devices, likes, dislikes, reports, tag subscriptions, achievements). Envelope: see StubServer.
 */
final class AppModelRoutes implements Routes {

    @Override
    public void addTo(Router router) {
        // Log-in: form type=phantom, or type=facebook with access_token. Sets the "sid" cookie.
        router.on("POST", API + "/sessions", call -> {
            State state = call.state;
            State.User user;
            String type = call.param("type");
            if ("phantom".equals(type)) {
                user = state.newUser("Anonymous", true);
            } else if ("facebook".equals(type)) {
                State.Social account = state.social("facebook", call.param("access_token"));
                if (account == null) {
                    throw new Reply.Failure(400, "access_token required");
                }
                if (account.user == null) {
                    State.User current = call.viewer();
                    account.user = current != null && current.phantom ? current : state.newUser(account.name, false);
                    account.user.phantom = false;
                    if (account.user.name.equals("Anonymous")) {
                        account.user.name = account.name;
                    }
                }
                user = account.user;
            } else {
                throw new Reply.Failure(400, "type must be phantom or facebook");
            }
            String sid = state.openSession(user);
            SimpleDateFormat cookieDate = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
            cookieDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            return Reply.api(Reply.obj("login_type", type, "expires_at", State.date(state.expires(sid)),
                    "user", state.userJson(user, user)))
                    .header("Set-Cookie", "sid=" + sid + "; Domain=.example; Path=/; Expires="
                            + cookieDate.format(state.expires(sid)));
        });
        router.on("DELETE", API + "/sessions", call -> {
            call.state.closeSession(call.sessionId());
            return Reply.api(null);
        });

        router.on("GET", API + "/me", call -> Reply.api(call.state.userJson(call.user(), call.user())));
        // Own name (form or multipart "name") and avatar (multipart file "avatar").
        router.on("POST", API + "/me", call -> {
            State.User user = call.user();
            if (call.param("name") != null && !call.param("name").trim().isEmpty()) {
                user.name = call.param("name").trim();
            }
            if (call.file("avatar") != null) {
                user.avatar = call.file("avatar");
                user.avatarVersion++;
            }
            return Reply.api(call.state.userJson(user, user));
        });
        router.on("GET", API + "/users/([^/]+)", call ->
                Reply.api(call.state.userJson(call.state.user(call.group(1)), call.viewer())));
        router.on("POST", API + "/users/([^/]+)/followers", call -> {
            State.User followed = call.state.user(call.group(1));
            call.state.follow(call.user(), followed, System.currentTimeMillis());
            return Reply.api(call.state.userJson(followed, call.user()));
        });
        router.on("DELETE", API + "/users/([^/]+)/followers", call -> {
            State.User followed = call.state.user(call.group(1));
            call.user().followings.remove(followed);
            return Reply.api(call.state.userJson(followed, call.user()));
        });

        // multipart device_id; kept with the logged-in user, if any.
        router.on("POST", API + "/devices", call -> {
            if (call.param("device_id") == null) {
                throw new Reply.Failure(400, "device_id required");
            }
            State.User user = call.viewer();
            call.state.devices.put(call.param("device_id"), user == null ? 0L : user.id);
            return Reply.api(null);
        });

        // form skip_timeline=1|0 likes; form status=disliked dislikes; DELETE takes the like back.
        router.on("POST", API + "/cards/([^/]+)/likes", call -> {
            State.Card card = call.state.card(call.group(1));
            if ("disliked".equals(call.param("status"))) {
                call.state.dislike(call.user(), card);
            } else {
                call.state.like(call.user(), card, System.currentTimeMillis());
            }
            return Reply.api(call.state.cardJson(card, call.user()));
        });
        router.on("DELETE", API + "/cards/([^/]+)/likes", call -> {
            State.Card card = call.state.card(call.group(1));
            call.state.unlike(call.user(), card);
            return Reply.api(call.state.cardJson(card, call.user()));
        });
        // the card leaves the reporter's lists.
        router.on("POST", API + "/cards/([^/]+)/report", call -> {
            call.state.card(call.group(1)).reports.add(call.user());
            return Reply.api(null);
        });

        // ?tags=a[,b] subscribes; DELETE /me/subscriptions/{tag}; GET gives {"tags":[..]}.
        router.on("POST", API + "/me/subscriptions", call -> {
            List<String> tags = State.tags(call.param("tags"));
            if (tags.isEmpty()) {
                throw new Reply.Failure(400, "tags required");
            }
            call.user().subscriptions.addAll(tags);
            return Reply.api(Reply.obj("tags", new ArrayList<>(call.user().subscriptions)));
        });
        router.on("DELETE", API + "/me/subscriptions/([^/]+)", call -> {
            call.user().subscriptions.remove(call.group(1));
            return Reply.api(Reply.obj("tags", new ArrayList<>(call.user().subscriptions)));
        });
        router.on("GET", API + "/me/subscriptions", call ->
                Reply.api(Reply.obj("tags", new ArrayList<>(call.user().subscriptions))));

        // {"achievements":[{"id","level"}]} of the levels reached.
        router.on("GET", API + "/users/([^/]+)/achievements", call ->
                Reply.api(Reply.obj("achievements",
                        call.state.userJson(call.state.user(call.group(1)), null).get("achievements"))));
        // the catalogue, badges keyed by level ("1", "2", ...), as assets/achievements.json.
        router.on("GET", API + "/download/achievements", call -> {
            List<Object> list = new ArrayList<>();
            for (State.Achievement achievement : call.state.achievements) {
                java.util.Map<String, Object> badges = new java.util.LinkedHashMap<>();
                for (int level = 1; level <= achievement.thresholds.length; level++) {
                    badges.put(String.valueOf(level), Reply.obj("title", achievement.title + " " + level,
                            "description", achievement.description.replace("{n}",
                                    String.valueOf(achievement.thresholds[level - 1])),
                            "badge_small_active", State.badgeUrl(achievement, level, "small"),
                            "badge_large_active", State.badgeUrl(achievement, level, "large"),
                            "badge_large_inactive", State.badgeUrl(achievement, level, "inactive"),
                            "badge_large_activity", State.badgeUrl(achievement, level, "activity")));
                }
                list.add(Reply.obj("id", achievement.id, "type", achievement.type,
                        "levels", achievement.thresholds.length, "display_mode", achievement.displayMode,
                        "sort_order", achievement.sortOrder, "badges", badges));
            }
            return Reply.api(Reply.obj("version",
                    Integer.parseInt(call.state.params.getOrDefault("achievements_version", "1")),
                    "achievements", list));
        });
    }
}
