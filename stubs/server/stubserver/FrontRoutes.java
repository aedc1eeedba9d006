package stubserver;

import static stubserver.StubServer.API;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Part of the STAND-IN SERVER: the calls for the user's events, the game's top,
 * the leaderboards and the photo of the day, all computed from the state.
 */
final class FrontRoutes implements Routes {

    @Override
    public void addTo(Router router) {
        // data = array of the user's events (and the global ones), newest first.
        router.on("GET", API + "/activity", call -> {
            State.User user = call.user();
            List<State.Event> events = call.state.events.stream().filter(e -> e.to == user || e.to == null)
                    .sorted(Comparator.comparingLong((State.Event e) -> e.time).thenComparingLong(e -> e.id)
                            .reversed())
                    .collect(Collectors.toList());
            return Reply.api(State.take(events, call.intParam("max_results", 50)).stream()
                    .map(event -> call.state.eventJson(event, user)).collect(Collectors.toList()));
        });
        // {"main":[{"id","position" (rank by likes),"card"}],"tags":"the game's commonest tags"}.
        router.on("GET", API + "/game/start", call -> {
            State state = call.state;
            List<State.GameItem> top = state.game.stream().filter(item -> state.listed(item.card, call.viewer()))
                    .sorted(Comparator.comparingInt((State.GameItem item) -> -item.card.likes.size())
                            .thenComparingLong(item -> -item.time))
                    .collect(Collectors.toList());
            List<Object> main = new ArrayList<>();
            for (State.GameItem item : State.take(top, call.intParam("max_results", 21))) {
                main.add(state.gameItemJson(item, main.size() + 1, call.viewer()));
            }
            Map<String, Long> tags = top.stream().flatMap(item -> item.card.tags.stream())
                    .collect(Collectors.groupingBy(tag -> tag, LinkedHashMap::new, Collectors.counting()));
            String common = tags.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(5).map(Map.Entry::getKey).collect(Collectors.joining(","));
            return Reply.api(Reply.obj("main", main, "tags", common));
        });
        // {"main":[the leader of each achievement]}; "position" is the count the user reached (the
        // leaderboard screen shows it beside the place).
        router.on("GET", API + "/leaderboards", call -> {
            List<Object> main = new ArrayList<>();
            for (State.Achievement achievement : call.state.achievements) {
                List<State.User> leaders = call.state.leaders(achievement);
                if (!leaders.isEmpty()) {
                    main.add(leader(call, achievement, leaders.get(0), achievement.id));
                }
            }
            return Reply.api(Reply.obj("main", main));
        });
        // {"main":[every user who reached it, ranked],"parameters":{"leaderboard_title","leaderboard_icon"}}.
        router.on("GET", API + "/leaderboards/achievements/([^/]+)", call -> {
            State.Achievement achievement = call.state.achievement(call.group(1));
            List<Object> main = new ArrayList<>();
            for (State.User user : call.state.leaders(achievement)) {
                main.add(leader(call, achievement, user, user.id));
            }
            return Reply.api(Reply.obj("main", main, "parameters", Reply.obj("leaderboard_title", achievement.title,
                    "leaderboard_icon", State.badgeUrl(achievement, achievement.thresholds.length, "large"))));
        });
        // /potd/daily[/yesterday|/yyyy-MM-dd]: {"main":[{"id","position" (place),"card"}]} of that day's
        // game submissions by likes since submission; max_results, and type=older_than&position=P for the
        // places after P.
        router.on("GET", API + "/potd/daily(?:/([^/]+))?", call -> {
            long today = System.currentTimeMillis() / State.DAY;
            long day = today;
            String date = call.matcher.group(1);
            if ("yesterday".equals(date)) {
                day = today - 1;
            } else if (date != null && !date.equals("today")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    day = format.parse(date).getTime() / State.DAY;
                } catch (ParseException e) {
                    throw new Reply.Failure(400, "no such day: " + date);
                }
            }
            int after = "older_than".equals(call.param("type")) ? call.intParam("position", 0) : 0;
            List<Object> main = new ArrayList<>();
            List<State.GameItem> ranking = call.state.potdRanking(day);
            for (int place = after + 1; place <= ranking.size(); place++) {
                if (call.state.listed(ranking.get(place - 1).card, call.viewer())
                        && main.size() < call.intParam("max_results", 20)) {
                    main.add(call.state.gameItemJson(ranking.get(place - 1), place, call.viewer()));
                }
            }
            return Reply.api(Reply.obj("main", main));
        });
    }

    private static Map<String, Object> leader(Call call, State.Achievement achievement, State.User user, long id) {
        return Reply.obj("id", id, "position", call.state.metric(user, achievement).size(),
                "achievement_id", achievement.id,
                "icon", State.badgeUrl(achievement, call.state.level(user, achievement), "small"),
                "created_on", State.date(user.created),
                "updated_on", State.date(call.state.lastTime(user, achievement)),
                "user", call.state.userJson(user, call.viewer()));
    }
}
