package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Part of the STAND-IN SERVER: everything it knows (users, sessions, cards and their images, likes,
 * dislikes, reports, follows, tag subscriptions, the game, the photo of the day, events, achievements,
 * devices, the social networks' accounts and comments), the actions that change it, and the JSON views
 * of it. Loaded from seed.txt at start. Callers hold the lock on this object (the server does).
 */
public final class State {

    static final long HOUR = 3_600_000L;
    static final long DAY = 24 * HOUR;
    /** Where the server's images are served (any placeholder host would do). */
    static final String IMAGES = "http://photos.example/images";

    public static final class User {
        final long id;
        String name;
        int colour;
        boolean phantom;
        byte[] avatar;
        int avatarVersion;
        final long created;
        /** Users this one follows, with the time. */
        final Map<User, Long> followings = new LinkedHashMap<>();
        final Set<String> subscriptions = new java.util.LinkedHashSet<>();
        /** Achievement id to the level already announced by an event. */
        final Map<Long, Integer> announcedLevels = new HashMap<>();

        User(long id, String name, int colour, boolean phantom, long created) {
            this.id = id;
            this.name = name;
            this.colour = colour;
            this.phantom = phantom;
            this.created = created;
        }
    }

    public static final class Card {
        final long id;
        final User owner;
        final int colour;
        byte[] image;
        byte[] thumbnail;
        String privacy;
        List<String> tags;
        String message;
        final long created;
        long updated;
        /** Likers with the time, oldest first. */
        final Map<User, Long> likes = new LinkedHashMap<>();
        final Set<User> dislikes = new HashSet<>();
        final Set<User> reports = new HashSet<>();
        GameItem game;
        int potdPlace;
        long potdOn;
        String instagramId;
        String facebookPostId;

        Card(long id, User owner, int colour, String privacy, List<String> tags, String message, long created) {
            this.id = id;
            this.owner = owner;
            this.colour = colour;
            this.privacy = privacy;
            this.tags = tags;
            this.message = message;
            this.created = created;
            this.updated = created;
        }
    }

    /** A card submitted to the game; it also competes for the photo of its day. */
    public static final class GameItem {
        final long id;
        final int position;
        final Card card;
        final long time;

        GameItem(long id, int position, Card card, long time) {
            this.id = id;
            this.position = position;
            this.card = card;
            this.time = time;
        }
    }

    public static final class Event {
        final long id;
        final User to;
        final String type;
        final long time;
        User user;
        Card card;
        /** The liker's or commenter's name. */
        String name;
        String message;
        String icon;
        String commentId;
        Achievement achievement;
        int level;
        int potdPlace;
        long potdOn;

        Event(long id, User to, String type, long time) {
            this.id = id;
            this.to = to;
            this.type = type;
            this.time = time;
        }
    }

    public static final class Achievement {
        long id;
        String type;
        String displayMode;
        int sortOrder;
        int colour;
        int[] thresholds;
        String title;
        String description;
    }

    /** An account on a social network: Facebook, Odnoklassniki, VKontakte or Instagram. */
    public static final class Social {
        final String network;
        final String id;
        final String name;
        final int colour;
        final List<String> tokens = new ArrayList<>();
        String refreshToken;
        final List<Album> albums = new ArrayList<>();
        final Set<String> likedMedia = new HashSet<>();
        User user;

        Social(String network, String id, String name, int colour) {
            this.network = network;
            this.id = id;
            this.name = name;
            this.colour = colour;
        }
    }

    public static final class Album {
        final String id;
        final String title;
        final long created;
        final List<Photo> photos = new ArrayList<>();

        Album(String id, String title, long created) {
            this.id = id;
            this.title = title;
            this.created = created;
        }
    }

    public static final class Photo {
        final String id;
        final int colour;

        Photo(String id, int colour) {
            this.id = id;
            this.colour = colour;
        }
    }

    public static final class Comment {
        final String id;
        final Social from;
        final String message;
        final long time;

        Comment(String id, Social from, String message, long time) {
            this.id = id;
            this.from = from;
            this.message = message;
            this.time = time;
        }
    }

    private static final class Session {
        final User user;
        final long expires;

        Session(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Card> cards = new LinkedHashMap<>();
    final List<GameItem> game = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Achievement> achievements = new ArrayList<>();
    final Map<String, String> params = new HashMap<>();
    /** Device registration id to the user id that registered it (0 without a log-in). */
    final Map<String, Long> devices = new LinkedHashMap<>();
    final Map<String, Social> socialByToken = new HashMap<>();
    final Map<String, Social> socialById = new HashMap<>();
    /** Odnoklassniki authorization codes not yet exchanged for a token. */
    final Map<String, Social> codes = new HashMap<>();
    final Map<String, Photo> photos = new HashMap<>();
    /** Graph object id to its comments. */
    final Map<String, List<Comment>> comments = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String[]> albumSeeds = new ArrayList<>();
    private final Set<Long> closedDays = new HashSet<>();
    private final Map<String, byte[]> imageCache = new HashMap<>();
    private long nextId = 1000;

    State(File seed) throws IOException {
        List<String> lines = Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        for (int number = 0; number < lines.size(); number++) {
            String line = lines.get(number).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+", 8);
            // A record's time: its day before today, 08:00 UTC plus a minute a line, never in the future.
            long time = Math.min(now - 1000, (now / DAY - days(f)) * DAY + 8 * HOUR + number * 60_000L);
            switch (f[0]) {
                case "user":
                    User user = new User(Long.parseLong(f[1]), rest(line, 3), rgb(f[2]), false, time);
                    users.put(user.id, user);
                    break;
                case "card":
                    Card card = new Card(Long.parseLong(f[1]), users.get(Long.parseLong(f[2])), rgb(f[3]), f[4],
                            tags(f[5]), f.length > 7 ? rest(line, 7) : null, time);
                    post(card, time);
                    break;
                case "follow":
                    follow(users.get(Long.parseLong(f[1])), users.get(Long.parseLong(f[2])), time);
                    break;
                case "subscribe":
                    users.get(Long.parseLong(f[1])).subscriptions.add(f[2]);
                    break;
                case "game":
                    submit(cards.get(Long.parseLong(f[1])), time);
                    break;
                case "like":
                    like(users.get(Long.parseLong(f[1])), cards.get(Long.parseLong(f[2])), time);
                    break;
                case "global":
                    Event event = event(null, "global", now);
                    event.icon = f[1];
                    event.message = rest(line, 2);
                    break;
                case "achievement":
                    Achievement achievement = new Achievement();
                    achievement.id = Long.parseLong(f[1]);
                    achievement.type = f[2];
                    achievement.displayMode = f[3];
                    achievement.sortOrder = Integer.parseInt(f[4]);
                    achievement.colour = rgb(f[5]);
                    achievement.thresholds = java.util.Arrays.stream(f[6].split(",")).mapToInt(Integer::parseInt)
                            .toArray();
                    String[] text = rest(line, 7).split("\\s*\\|\\s*", 2);
                    achievement.title = text[0];
                    achievement.description = text.length > 1 ? text[1] : text[0];
                    achievements.add(achievement);
                    break;
                case "param":
                    params.put(f[1], f[2]);
                    break;
                case "album":
                    albumSeeds.add(new String[] {f[1], rest(line, 2)});
                    break;
                default:
                    throw new IOException(seed + ":" + (number + 1) + ": unknown record " + f[0]);
            }
        }
        achievements.sort(Comparator.comparingInt(a -> a.sortOrder));
        tick();
    }

    private static int days(String[] f) {
        int index = f[0].equals("card") ? 6 : f[0].equals("follow") || f[0].equals("like") ? 3
                : f[0].equals("game") ? 2 : -1;
        return index < 0 || index >= f.length ? 0 : Integer.parseInt(f[index]);
    }

    /** The text from the given whitespace-separated field on. */
    private static String rest(String line, int field) {
        String[] parts = line.split("\\s+", field + 1);
        return parts.length > field ? parts[field] : "";
    }

    private static int rgb(String hex) {
        return Integer.parseInt(hex, 16);
    }

    static List<String> tags(String text) {
        List<String> tags = new ArrayList<>();
        for (String tag : text == null ? new String[0] : text.split(",")) {
            if (!tag.trim().isEmpty() && !tag.trim().equals("-")) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    long newId() {
        return ++nextId;
    }

    // ---------------------------------------------------------------- sessions

    User sessionUser(String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session == null || session.expires < System.currentTimeMillis() ? null : session.user;
    }

    long expires(String sessionId) {
        return sessions.get(sessionId).expires;
    }

    String openSession(User user) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(user, System.currentTimeMillis() + 30 * DAY));
        return id;
    }

    void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    User newUser(String name, boolean phantom) {
        User user = new User(newId(), name, 0x808080 | (int) (nextId * 0x3a5f17 & 0x7f7f7f), phantom,
                System.currentTimeMillis());
        users.put(user.id, user);
        return user;
    }

    // ---------------------------------------------------------------- actions

    void post(Card card, long time) {
        cards.put(card.id, card);
        for (User follower : followers(card.owner)) {
            Event event = event(follower, "app_new_card", time);
            event.user = card.owner;
            event.card = card;
        }
    }

    void delete(Card card) {
        cards.remove(card.id);
        game.remove(card.game);
        events.removeIf(event -> event.card == card);
    }

    void like(User user, Card card, long time) {
        card.dislikes.remove(user);
        if (!card.likes.containsKey(user)) {
            card.likes.put(user, time);
            if (user != card.owner) {
                Event event = event(card.owner, "app_new_like", time);
                event.user = user;
                event.card = card;
                event.name = user.name;
            }
        }
    }

    void unlike(User user, Card card) {
        card.likes.remove(user);
    }

    void dislike(User user, Card card) {
        card.likes.remove(user);
        card.dislikes.add(user);
    }

    void follow(User user, User followed, long time) {
        if (user != followed && !user.followings.containsKey(followed)) {
            user.followings.put(followed, time);
            event(followed, "app_new_follower", time).user = user;
        }
    }

    GameItem submit(Card card, long time) {
        if (card.game == null) {
            int position = game.isEmpty() ? 1 : game.get(game.size() - 1).position + 1;
            card.game = new GameItem(newId(), position, card, time);
            game.add(card.game);
        }
        return card.game;
    }

    void gift(User from, User to) {
        long now = System.currentTimeMillis();
        event(from, "app_game_gift_sent", now).user = to;
        event(to, "app_game_gift_received", now).user = from;
    }

    Event event(User to, String type, long time) {
        Event event = new Event(newId(), to, type, time);
        events.add(event);
        return event;
    }

    /**
     * Runs before and after each call: awards the photos of every finished day (the first three by likes
     * since submission) and announces each achievement level newly reached.
     */
    void tick() {
        long today = System.currentTimeMillis() / DAY;
        for (GameItem item : new ArrayList<>(game)) {
            long day = item.time / DAY;
            if (day < today && closedDays.add(day)) {
                List<GameItem> ranking = potdRanking(day);
                for (int place = 1; place <= Math.min(3, ranking.size()); place++) {
                    Card card = ranking.get(place - 1).card;
                    card.potdPlace = place;
                    card.potdOn = day * DAY;
                    Event event = event(card.owner, "app_potd_reward", (day + 1) * DAY);
                    event.card = card;
                    event.user = card.owner;
                    event.potdPlace = place;
                    event.potdOn = card.potdOn;
                }
            }
        }
        for (User user : users.values()) {
            for (Achievement achievement : achievements) {
                int level = level(user, achievement);
                if (level > user.announcedLevels.getOrDefault(achievement.id, 0)) {
                    user.announcedLevels.put(achievement.id, level);
                    Event event = event(user, "app_new_achievement", System.currentTimeMillis());
                    event.user = user;
                    event.achievement = achievement;
                    event.level = level;
                }
            }
        }
    }

    // ---------------------------------------------------------------- questions

    Card card(String id) {
        Card card = null;
        try {
            card = cards.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // no such card
        }
        if (card == null) {
            throw new Reply.Failure(404, "no card " + id);
        }
        return card;
    }

    User user(String id) {
        User user = null;
        try {
            user = users.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // no such user
        }
        if (user == null) {
            throw new Reply.Failure(404, "no user " + id);
        }
        return user;
    }

    List<User> followers(User user) {
        return users.values().stream().filter(other -> other.followings.containsKey(user))
                .collect(Collectors.toList());
    }

    boolean visible(Card card, User viewer) {
        return card.privacy.equals("public") || card.owner == viewer
                || card.privacy.equals("friends") && card.owner.followings.containsKey(viewer);
    }

    /** Visible and neither reported nor disliked by the viewer: what lists show. */
    boolean listed(Card card, User viewer) {
        return visible(card, viewer) && !card.reports.contains(viewer) && !card.dislikes.contains(viewer);
    }

    /** Cards the viewer may see, newest first. */
    List<Card> newest(User viewer) {
        List<Card> list = cards.values().stream().filter(card -> listed(card, viewer)).collect(Collectors.toList());
        list.sort(Comparator.comparingLong((Card card) -> card.created).thenComparingLong(card -> card.id)
                .reversed());
        return list;
    }

    int potdLikes(Card card) {
        return card.game == null ? 0
                : (int) card.likes.values().stream().filter(time -> time >= card.game.time).count();
    }

    /** The day's game submissions, most likes since submission first. */
    List<GameItem> potdRanking(long day) {
        return game.stream().filter(item -> item.time / DAY == day)
                .sorted(Comparator.comparingInt((GameItem item) -> -potdLikes(item.card))
                        .thenComparingLong(item -> item.time))
                .collect(Collectors.toList());
    }

    /** The times that count for an achievement of this type (its level counts them). */
    List<Long> metric(User user, Achievement achievement) {
        List<Long> times = new ArrayList<>();
        for (Card card : cards.values()) {
            if (achievement.type.equals("photos") && card.owner == user) {
                times.add(card.created);
            } else if (achievement.type.equals("likes") && card.owner == user) {
                times.addAll(card.likes.values());
            } else if (achievement.type.equals("liker") && card.likes.containsKey(user)) {
                times.add(card.likes.get(user));
            } else if (achievement.type.equals("potd") && card.owner == user && card.potdPlace > 0) {
                times.add(card.potdOn);
            }
        }
        if (achievement.type.equals("followers")) {
            for (User follower : followers(user)) {
                times.add(follower.followings.get(user));
            }
        }
        return times;
    }

    int level(User user, Achievement achievement) {
        int count = metric(user, achievement).size();
        int level = 0;
        while (level < achievement.thresholds.length && count >= achievement.thresholds[level]) {
            level++;
        }
        return level;
    }

    /** Users who reached the achievement, the highest count first, then who got there first. */
    List<User> leaders(Achievement achievement) {
        List<User> list = users.values().stream().filter(user -> level(user, achievement) > 0)
                .collect(Collectors.toList());
        list.sort(Comparator.comparingInt((User user) -> -metric(user, achievement).size())
                .thenComparingLong(user -> lastTime(user, achievement)));
        return list;
    }

    long lastTime(User user, Achievement achievement) {
        return metric(user, achievement).stream().mapToLong(Long::longValue).max().orElse(user.created);
    }

    Achievement achievement(String id) {
        for (Achievement achievement : achievements) {
            if (String.valueOf(achievement.id).equals(id)) {
                return achievement;
            }
        }
        throw new Reply.Failure(404, "no achievement " + id);
    }

    /** The account of a social network's token; a Facebook token not seen before makes a new account. */
    Social social(String network, String token) {
        Social account = token == null ? null : socialByToken.get(token);
        // The Facebook Graph API rejects an access token it did not issue with an OAuthException
        // error (code 190). This stub instead treats any non-empty Facebook token it has not seen
        // as a new account, with the seed's albums.
        if (account == null && network.equals("facebook") && token != null && !token.isEmpty()) {
            account = newSocial(network);
            account.tokens.add(token);
            socialByToken.put(token, account);
        }
        return account != null && account.network.equals(network) ? account : null;
    }

    /** A new account of the network with the seed's albums, each photo with ids of its own. */
    Social newSocial(String network) {
        long id = newId();
        Social account = new Social(network, String.valueOf(id),
                Character.toUpperCase(network.charAt(0)) + network.substring(1) + " user " + id,
                0x808080 | (int) (id * 0x2b3c4d & 0x7f7f7f));
        long created = System.currentTimeMillis() - 30 * DAY;
        for (String[] seed : albumSeeds) {
            Album album = new Album(String.valueOf(newId()), seed[1], created += DAY);
            for (String colour : seed[0].split(",")) {
                Photo photo = new Photo(String.valueOf(newId()), rgb(colour));
                album.photos.add(photo);
                photos.put(photo.id, photo);
            }
            account.albums.add(album);
        }
        socialById.put(account.id, account);
        return account;
    }

    String token(Social account) {
        String token = account.network.substring(0, 2) + UUID.randomUUID().toString().replace("-", "");
        account.tokens.add(token);
        socialByToken.put(token, account);
        return token;
    }

    // ---------------------------------------------------------------- JSON views

    static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    Map<String, Object> userJson(User user, User viewer) {
        List<Object> reached = new ArrayList<>();
        for (Achievement achievement : achievements) {
            int level = level(user, achievement);
            if (level > 0) {
                reached.add(Reply.obj("id", achievement.id, "level", level));
            }
        }
        boolean related = viewer != null && viewer != user;
        return Reply.obj("uid", String.valueOf(user.id), "name", user.name,
                "pic", IMAGES + "/user/" + user.id + "_" + user.avatarVersion + ".jpg",
                "photos_count", cards.values().stream().filter(c -> c.owner == user && visible(c, viewer)).count(),
                "likes_count", cards.values().stream().filter(c -> c.owner == user).mapToInt(c -> c.likes.size())
                        .sum(),
                "followers_count", followers(user).size(), "followings_count", user.followings.size(),
                "relation_to", related ? (viewer.followings.containsKey(user) ? "followed" : "none") : null,
                "relation_from", related ? (user.followings.containsKey(viewer) ? "followed" : "none") : null,
                "achievements", reached);
    }

    Map<String, Object> cardJson(Card card, User viewer) {
        List<Object> likes = new ArrayList<>();
        List<Map.Entry<User, Long>> entries = new ArrayList<>(card.likes.entrySet());
        for (Map.Entry<User, Long> like : entries.subList(Math.max(0, entries.size() - 7), entries.size())) {
            likes.add(Reply.obj("user", userJson(like.getKey(), viewer), "created_at", date(like.getValue())));
        }
        List<Object> shares = new ArrayList<>();
        if (card.instagramId != null) {
            shares.add(Reply.obj("type", "instagram", "share_id", card.instagramId));
        }
        if (card.facebookPostId != null) {
            shares.add(Reply.obj("type", "facebook", "share_id", card.facebookPostId));
        }
        return Reply.obj("id", String.valueOf(card.id), "packed_id", Long.toString(card.id, 36),
                "url_absolute", IMAGES + "/card/" + card.id + "_n.jpg",
                "url_medium_absolute", IMAGES + "/card/" + card.id + "_s.jpg",
                "likes_count", card.likes.size(), "created_at", date(card.created),
                "updated_at", date(card.updated), "privacy", card.privacy, "user", userJson(card.owner, viewer),
                "likes", likes, "user_has_liked", card.likes.containsKey(viewer), "tags", card.tags,
                "message", card.message, "is_potd_submitted", card.game != null, "is_potd", card.potdPlace > 0,
                "potd_on", card.potdPlace > 0 ? date(card.potdOn) : null,
                "potd_likes_count", card.game != null ? potdLikes(card) : null,
                "shares", shares.isEmpty() ? null : shares);
    }

    List<Object> cardsJson(Collection<Card> list, User viewer) {
        return list.stream().map(card -> cardJson(card, viewer)).collect(Collectors.toList());
    }

    List<Object> usersJson(Collection<User> list, User viewer) {
        return list.stream().map(user -> userJson(user, viewer)).collect(Collectors.toList());
    }

    Map<String, Object> gameItemJson(GameItem item, int position, User viewer) {
        return Reply.obj("id", item.id, "position", position, "card", cardJson(item.card, viewer));
    }

    Map<String, Object> eventJson(Event event, User viewer) {
        boolean liked = event.type.equals("app_new_like");
        boolean commented = event.type.equals("new_comment");
        return Reply.obj("id", String.valueOf(event.id), "activity_type", event.type,
                "created_on", date(event.time), "updated_on", date(event.time),
                "user", event.user == null ? null : userJson(event.user, viewer),
                "card", event.card == null ? null : cardJson(event.card, viewer),
                "like_name", liked ? event.name : null, "comment_name", commented ? event.name : null,
                "comment_id", event.commentId, "message", event.message, "icon", event.icon,
                "achievement_id", event.achievement == null ? null : event.achievement.id,
                "achievement_type", event.achievement == null ? null : event.achievement.type,
                "level", event.achievement == null ? null : event.level,
                "potd_place", event.potdPlace > 0 ? event.potdPlace : null,
                "potd_on", event.potdPlace > 0 ? date(event.potdOn) : null);
    }

    static String badgeUrl(Achievement achievement, int level, String kind) {
        return "http://api.example/images/badge/" + achievement.id + "_" + level + "_" + kind + ".png";
    }

    static String photoUrl(Photo photo, int size) {
        return IMAGES + "/social/" + photo.id + "_" + size + ".jpg";
    }

    // ---------------------------------------------------------------- images

    /** The image at a path under /images/, made or stored by the server, or null. */
    byte[] image(String name) throws IOException {
        String[] p = name.replaceFirst("\\.(jpg|png)$", "").split("[/_]");
        if (imageCache.containsKey(name)) {
            return imageCache.get(name);
        }
        byte[] image = null;
        if (p[0].equals("card") && p.length == 3 && cards.containsKey(parse(p[1]))) {
            Card card = cards.get(parse(p[1]));
            boolean small = p[2].equals("s");
            if (card.image != null) {
                return small ? card.thumbnail : card.image;
            }
            image = solid(card.colour, small ? 200 : 640, "jpg");
        } else if (p[0].equals("user") && p.length == 3 && users.containsKey(parse(p[1]))) {
            User user = users.get(parse(p[1]));
            return user.avatar != null ? user.avatar : solid(user.colour, 100, "jpg");
        } else if (p[0].equals("badge") && p.length == 4) {
            Achievement achievement = achievement(p[1]);
            Color colour = new Color(achievement.colour);
            for (int level = 1; level < parse(p[2]); level++) {
                colour = colour.darker();
            }
            int rgb = p[3].equals("inactive") ? 0xbdbdbd : colour.getRGB() & 0xffffff;
            image = solid(rgb, p[3].equals("small") ? 40 : 120, "png");
        } else if (p[0].equals("social") && p.length == 3 && photos.containsKey(p[1])) {
            image = solid(photos.get(p[1]).colour, Math.min(1024, parse(p[2]).intValue()), "jpg");
        }
        if (image != null) {
            imageCache.put(name, image);
        }
        return image;
    }

    private static Long parse(String number) {
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    static byte[] solid(int rgb, int size, String format) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The uploaded image scaled to 200 pixels wide as a JPEG, or the upload itself if it can't be read. */
    static byte[] thumbnail(byte[] upload) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(upload));
        if (source == null) {
            return upload;
        }
        int height = Math.max(1, source.getHeight() * 200 / Math.max(1, source.getWidth()));
        BufferedImage image = new BufferedImage(200, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(source, 0, 0, 200, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * One page of an ordered card list as the code asks for it: at most max_results cards and, with
     * type=older_than, those after card_id (after the first older one when that card is gone).
     */
    static List<Card> page(List<Card> ordered, Call call, int defaultMax) {
        int start = 0;
        String last = call.param("card_id");
        if ("older_than".equals(call.param("type")) && last != null) {
            start = ordered.size();
            for (int i = ordered.size() - 1; i >= 0; i--) {
                if (String.valueOf(ordered.get(i).id).equals(last)) {
                    start = i + 1;
                    break;
                } else if (ordered.get(i).id < parse(last)) {
                    start = i;
                }
            }
        }
        return take(ordered.subList(start, ordered.size()), call.intParam("max_results", defaultMax));
    }

    static <T> List<T> take(List<T> list, int max) {
        return new ArrayList<>(list.subList(0, Math.max(0, Math.min(max, list.size()))));
    }
}
