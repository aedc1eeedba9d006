package stubserver;

import static stubserver.StubServer.API;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Part of the STAND-IN SERVER: the calls for the game (feed, settings, submit, gift), the
 * tags, one tag's cards and the cards of the subscribed tags.
 */
final class GameTagsRoutes implements Routes {

    @Override
    public void addTo(Router router) {
        // {"main":[{"id","position","card"}]} newest submission first, without the viewer's own cards and
        // those the viewer liked, disliked or reported; max_results, and position=P&type=older_than for those
        // below P.
        router.on("GET", API + "/game/feed", call -> {
            State.User viewer = call.viewer();
            int below = "older_than".equals(call.param("type")) ? call.intParam("position", Integer.MAX_VALUE)
                    : Integer.MAX_VALUE;
            List<Object> main = new ArrayList<>();
            for (int i = call.state.game.size() - 1; i >= 0; i--) {
                State.GameItem item = call.state.game.get(i);
                if (item.position < below && call.state.listed(item.card, viewer) && item.card.owner != viewer
                        && !item.card.likes.containsKey(viewer) && main.size() < call.intParam("max_results", 21)) {
                    main.add(call.state.gameItemJson(item, item.position, viewer));
                }
            }
            return Reply.api(Reply.obj("main", main));
        });
        // the game's settings, from the seed's "param" records.
        router.on("GET", API + "/game/version", call -> {
            Map<String, Object> params = new LinkedHashMap<>();
            for (String name : new String[] {"version", "min_version", "likes_from_start", "likes_from_editor",
                    "likes_from_start_odds", "times_odds_given", "grid_refresh_interval"}) {
                if (call.state.params.containsKey(name)) {
                    params.put(name, Integer.parseInt(call.state.params.get(name)));
                }
            }
            return Reply.api(params);
        });
        // multipart card_id of one's own card; data = its game item.
        router.on("POST", API + "/game/submit", call -> {
            State.Card card = call.state.card(String.valueOf(call.param("card_id")));
            if (card.owner != call.user()) {
                throw new Reply.Failure(403, "not your card");
            }
            State.GameItem item = call.state.submit(card, System.currentTimeMillis());
            return Reply.api(call.state.gameItemJson(item, item.position, call.user()));
        });
        // a gift to multipart user_id or, without one, to the owner of the newest game card of another user.
        router.on("POST", API + "/game/gift", call -> {
            State.User user = call.user();
            State.User to = null;
            if (call.param("user_id") != null) {
                to = call.state.user(call.param("user_id"));
            }
            for (int i = call.state.game.size() - 1; to == null && i >= 0; i--) {
                State.User owner = call.state.game.get(i).card.owner;
                to = owner != user ? owner : null;
            }
            if (to == null || to == user) {
                throw new Reply.Failure(404, "nobody to give a gift to");
            }
            call.state.gift(user, to);
            return Reply.api(Reply.obj("user", call.state.userJson(to, user)));
        });

        // [{"tag","sort_order","total_cards"[,"cards": the newest 3]}] most cards first; no_cards=1 leaves
        // the cards out.
        router.on("GET", API + "/tags", call -> {
            Map<String, List<State.Card>> byTag = new LinkedHashMap<>();
            for (State.Card card : call.state.newest(call.viewer())) {
                for (String tag : card.tags) {
                    byTag.computeIfAbsent(tag, key -> new ArrayList<>()).add(card);
                }
            }
            List<Map.Entry<String, List<State.Card>>> tags = new ArrayList<>(byTag.entrySet());
            tags.sort(Comparator.comparingInt((Map.Entry<String, List<State.Card>> e) -> -e.getValue().size())
                    .thenComparing(Map.Entry::getKey));
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, List<State.Card>> tag : tags) {
                data.add(Reply.obj("tag", tag.getKey(), "sort_order", data.size() + 1,
                        "total_cards", tag.getValue().size(), "cards", "1".equals(call.param("no_cards")) ? null
                                : call.state.cardsJson(State.take(tag.getValue(), 3), call.viewer())));
            }
            return Reply.api(data);
        });
        // the cards of the user's subscribed tags, newest first; max_results, card_id&type=older_than.
        router.on("GET", API + "/subscriptions", call -> {
            State.User user = call.user();
            List<State.Card> cards = call.state.newest(user).stream()
                    .filter(card -> card.tags.stream().anyMatch(user.subscriptions::contains))
                    .collect(Collectors.toList());
            return Reply.api(call.state.cardsJson(State.page(cards, call, 21), user));
        });
        // one tag's cards, newest first; max_results, card_id&type=older_than.
        router.on("GET", API + "/tags/([^/]+)", call -> {
            String tag = call.group(1);
            List<State.Card> cards = call.state.newest(call.viewer()).stream()
                    .filter(card -> card.tags.contains(tag)).collect(Collectors.toList());
            return Reply.api(call.state.cardsJson(State.page(cards, call, 21), call.viewer()));
        });
    }
}
