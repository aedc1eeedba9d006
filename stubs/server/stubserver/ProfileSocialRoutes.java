/*
 * Stands in for the social networks' log-in and token endpoints but, unlike them, shows no log-in
 * or consent page and checks no app credentials, as noted where each one is handled.
 */
package stubserver;

import static stubserver.StubServer.API;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Part of the STAND-IN SERVER: the calls for a user's cards, liked cards, followers
 * and followings, deleting a card and changing its privacy or tags; and the social networks' log-in pages
 * and photo albums (Facebook Graph, Odnoklassniki, VKontakte, Instagram), each in that network's own form.
 * Every social account has the seed's albums ("album" records).
 */
final class ProfileSocialRoutes implements Routes {

    private static final String OK_API = "api\\.odnoklassniki\\.ru";
    private static final String INSTAGRAM = "(?:api\\.)?instagram\\.com";

    @Override
    public void addTo(Router router) {
        addProfile(router);
        addFacebook(router);
        addOdnoklassniki(router);
        addVkontakte(router);
        addInstagram(router);
    }

    private void addProfile(Router router) {
        // the cards of a user that the viewer may see, order_by=date (default) or likes_count;
        // max_results, card_id&type=older_than.
        router.on("GET", API + "/users/([^/]+)/cards", call -> {
            State.User user = call.state.user(call.group(1));
            List<State.Card> cards = call.state.newest(call.viewer()).stream().filter(card -> card.owner == user)
                    .collect(Collectors.toList());
            if ("likes_count".equals(call.param("order_by"))) {
                cards.sort(Comparator.comparingInt((State.Card card) -> -card.likes.size()));
            }
            return Reply.api(call.state.cardsJson(State.page(cards, call, 20), call.viewer()));
        });
        // only the owner; data null.
        router.on("DELETE", API + "/cards/([^/]+)", call -> {
            call.state.delete(own(call));
            return Reply.api(null);
        });
        // Form privacy and/or multipart tags ("a,b" or ""): only the owner; data = the card.
        router.on("POST", API + "/cards/([^/]+)", call -> {
            State.Card card = own(call);
            String privacy = call.param("privacy");
            if (privacy != null) {
                if (!privacy.matches("public|friends|private")) {
                    throw new Reply.Failure(400, "privacy must be public, friends or private");
                }
                card.privacy = privacy;
            }
            if (call.param("tags") != null) {
                card.tags = State.tags(call.param("tags"));
            }
            card.updated = System.currentTimeMillis();
            return Reply.api(call.state.cardJson(card, call.user()));
        });
        // data = array of users.
        router.on("GET", API + "/users/([^/]+)/followers", call -> Reply.api(call.state.usersJson(
                call.state.followers(call.state.user(call.group(1))), call.viewer())));
        router.on("GET", API + "/users/([^/]+)/followings", call -> Reply.api(call.state.usersJson(
                call.state.user(call.group(1)).followings.keySet(), call.viewer())));
        // the cards a user liked, last liked first; max_results, card_id&type=older_than.
        router.on("GET", API + "/users/([^/]+)/liked", call -> {
            State.User user = call.state.user(call.group(1));
            List<State.Card> cards = call.state.newest(call.viewer()).stream()
                    .filter(card -> card.likes.containsKey(user))
                    .sorted(Comparator.comparingLong((State.Card card) -> -card.likes.get(user)))
                    .collect(Collectors.toList());
            return Reply.api(call.state.cardsJson(State.page(cards, call, 21), call.viewer()));
        });
    }

    private static State.Card own(Call call) {
        State.Card card = call.state.card(call.group(1));
        if (card.owner != call.user()) {
            throw new Reply.Failure(403, "not your card");
        }
        return card;
    }

    private void addFacebook(Router router) {
        // {"data":[{"id","name","count","cover_photo","created_time"}],"paging":{"next"}}; limit, offset.
        router.on("GET", FeedRoutes.GRAPH + "/me/albums", call -> {
            State.Social account = FeedRoutes.facebook(call);
            if (account == null) {
                return FeedRoutes.tokenError();
            }
            List<Object> data = new ArrayList<>();
            for (State.Album album : account.albums) {
                data.add(Reply.obj("id", album.id, "name", album.title, "count", album.photos.size(),
                        "cover_photo", album.photos.isEmpty() ? null : album.photos.get(0).id,
                        "created_time", State.date(album.created)));
            }
            return graphPage(call, data, "https://graph.facebook.com/me/albums");
        });
        // {"data":[{"id","picture","source","width","height"}],"paging":{"next"}}; limit, offset.
        router.on("GET", FeedRoutes.GRAPH + "/([^/]+)/photos", call -> {
            State.Social account = FeedRoutes.facebook(call);
            if (account == null) {
                return FeedRoutes.tokenError();
            }
            State.Album album = album(account, call.group(1));
            if (album == null) {
                return Reply.json(404, Reply.obj("error", Reply.obj("message", "Unsupported get request.",
                        "type", "GraphMethodException", "code", 100)));
            }
            List<Object> data = new ArrayList<>();
            for (State.Photo photo : album.photos) {
                data.add(Reply.obj("id", photo.id, "picture", State.photoUrl(photo, 130),
                        "source", State.photoUrl(photo, 720), "width", 720, "height", 720));
            }
            return graphPage(call, data, "https://graph.facebook.com/" + album.id + "/photos");
        });
    }

    private static Reply graphPage(Call call, List<Object> data, String url) {
        int limit = call.intParam("limit", 25);
        int offset = call.intParam("offset", 0);
        String next = offset + limit < data.size() ? url + "?access_token=" + call.param("access_token")
                + "&limit=" + limit + "&offset=" + (offset + limit) : null;
        return Reply.json(200, Reply.obj("data", State.take(data.subList(Math.min(offset, data.size()),
                data.size()), limit), "paging", Reply.obj("next", next)));
    }

    private static State.Album album(State.Social account, String id) {
        return account.albums.stream().filter(album -> album.id.equals(id)).findFirst().orElse(null);
    }

    private void addOdnoklassniki(Router router) {
        // the log-in page: a new account, redirected to redirect_uri?code=...
        router.on("GET", "www\\.odnoklassniki\\.ru/oauth/authorize", call -> {
            if (call.param("redirect_uri") == null) {
                return Reply.html("<html><body>redirect_uri missing</body></html>");
            }
            // Unlike Odnoklassniki's authorize page, which asks the user to log in and checks the
            // app's client_id, this stub issues a code for a brand-new account at once and
            // redirects straight away.
            String code = "code" + call.state.newId();
            call.state.codes.put(code, call.state.newSocial("odnoklassniki"));
            return Reply.redirect(call.param("redirect_uri") + "?code=" + code);
        });
        // grant_type=authorization_code with code -> {"access_token","token_type","refresh_token"};
        // grant_type=refresh_token -> {"access_token","token_type"}; else {"error","error_description"}.
        router.on("POST", OK_API + "/oauth/token\\.do", call -> {
            // Odnoklassniki's token endpoint also requires the app's client_id and client_secret;
            // this stub ignores them and checks only the code or the refresh token.
            State.Social account;
            if ("authorization_code".equals(call.param("grant_type"))) {
                account = call.state.codes.remove(String.valueOf(call.param("code")));
                if (account != null) {
                    account.refreshToken = "refresh" + call.state.newId();
                }
            } else if ("refresh_token".equals(call.param("grant_type"))) {
                account = call.state.socialById.values().stream()
                        .filter(s -> s.refreshToken != null && s.refreshToken.equals(call.param("refresh_token")))
                        .findFirst().orElse(null);
            } else {
                return Reply.json(200, Reply.obj("error", "unsupported_grant_type", "error_description",
                        "grant_type must be authorization_code or refresh_token"));
            }
            if (account == null) {
                return Reply.json(200, Reply.obj("error", "invalid_grant", "error_description",
                        "the code or refresh token is not valid"));
            }
            boolean first = "authorization_code".equals(call.param("grant_type"));
            return Reply.json(200, Reply.obj("access_token", call.state.token(account), "token_type", "session",
                    "refresh_token", first ? account.refreshToken : null));
        });
        // method=photos.getAlbums -> {"albums":[{"aid","title","created","photos_count","main_photo":{"id",
        // "pic50x50","pic128x128","pic640x480"}}],"hasMore","pagingAnchor"}; method=photos.getPhotos&aid=... ->
        // {"photos":[{"id","pic50x50","pic128x128","pic640x480"}],"hasMore","pagingAnchor"}; count, pagingAnchor.
        router.on("GET", OK_API + "/fb\\.do", call -> {
            State.Social account = call.state.social("odnoklassniki", call.param("access_token"));
            if (account == null) {
                return Reply.json(200, Reply.obj("error_code", 102, "error_msg",
                        "PARAM_SESSION_EXPIRED : Session expired"));
            }
            List<Object> items = new ArrayList<>();
            String listName;
            if ("photos.getAlbums".equals(call.param("method"))) {
                listName = "albums";
                for (State.Album album : account.albums) {
                    items.add(Reply.obj("aid", album.id, "title", album.title, "created", State.date(album.created),
                            "photos_count", album.photos.size(),
                            "main_photo", album.photos.isEmpty() ? null : okPhoto(album.photos.get(0))));
                }
            } else if ("photos.getPhotos".equals(call.param("method"))) {
                listName = "photos";
                State.Album album = album(account, String.valueOf(call.param("aid")));
                if (album == null) {
                    return Reply.json(200, Reply.obj("error_code", 300, "error_msg", "NOT_FOUND : album"));
                }
                album.photos.forEach(photo -> items.add(okPhoto(photo)));
            } else {
                return Reply.json(200, Reply.obj("error_code", 3, "error_msg",
                        "METHOD : Method " + call.param("method") + " not found"));
            }
            int from = call.intParam("pagingAnchor", 0);
            int count = call.intParam("count", 100);
            boolean more = from + count < items.size();
            return Reply.json(200, Reply.obj(listName, State.take(items.subList(Math.min(from, items.size()),
                    items.size()), count), "hasMore", more, "pagingAnchor", more ? String.valueOf(from + count) : null));
        });
    }

    private static Map<String, Object> okPhoto(State.Photo photo) {
        return Reply.obj("id", photo.id, "pic50x50", State.photoUrl(photo, 50),
                "pic128x128", State.photoUrl(photo, 128), "pic640x480", State.photoUrl(photo, 640));
    }

    private void addVkontakte(Router router) {
        // the log-in page: a new account, redirected to redirect_uri#access_token=...&expires_in=0&user_id=...
        router.on("GET", "oauth\\.vk\\.com/authorize", call -> {
            // Unlike VK's authorize page, which asks the user to log in and checks client_id and
            // scope, this stub makes a new account at once and redirects with its token.
            State.Social account = call.state.newSocial("vkontakte");
            return Reply.redirect(call.param("redirect_uri") + "#access_token=" + call.state.token(account)
                    + "&expires_in=0&user_id=" + account.id);
        });
        router.on("GET", "oauth\\.vk\\.com/blank\\.html", call -> Reply.html("<html><body></body></html>"));
        // {"response":[{"aid","thumb_id","owner_id","title","size","thumb_src","created"}]}
        router.on("GET", "api\\.vk\\.com/method/photos\\.getAlbums", call -> {
            State.Social account = call.state.social("vkontakte", call.param("access_token"));
            if (account == null) {
                return vkTokenError();
            }
            List<Object> response = new ArrayList<>();
            for (State.Album album : account.albums) {
                State.Photo cover = album.photos.isEmpty() ? null : album.photos.get(0);
                response.add(Reply.obj("aid", album.id, "thumb_id", cover == null ? null : cover.id,
                        "owner_id", account.id, "title", album.title, "size", album.photos.size(),
                        "thumb_src", cover == null ? null : State.photoUrl(cover, 130),
                        "created", album.created / 1000));
            }
            return Reply.json(200, Reply.obj("response", response));
        });
        // aid (or album_id), offset, count -> {"response":[{"pid","aid","owner_id","src","src_small","src_big",
        // "src_xbig","src_xxbig","width","height"}]}
        router.on("GET", "api\\.vk\\.com/method/photos\\.get", call -> {
            State.Social account = call.state.social("vkontakte", call.param("access_token"));
            if (account == null) {
                return vkTokenError();
            }
            String albumId = call.param("aid") != null ? call.param("aid") : call.param("album_id");
            State.Album album = album(account, String.valueOf(albumId));
            if (album == null) {
                return Reply.json(200, Reply.obj("error", Reply.obj("error_code", 200, "error_msg",
                        "Access denied: no album " + albumId)));
            }
            List<Object> response = new ArrayList<>();
            for (State.Photo photo : album.photos) {
                response.add(Reply.obj("pid", photo.id, "aid", album.id, "owner_id", account.id,
                        "src", State.photoUrl(photo, 130), "src_small", State.photoUrl(photo, 75),
                        "src_big", State.photoUrl(photo, 604), "src_xbig", State.photoUrl(photo, 807),
                        "src_xxbig", State.photoUrl(photo, 1024), "width", 1024, "height", 1024));
            }
            int offset = call.intParam("offset", 0);
            return Reply.json(200, Reply.obj("response", State.take(response.subList(
                    Math.min(offset, response.size()), response.size()), call.intParam("count", 1000))));
        });
    }

    private static Reply vkTokenError() {
        return Reply.json(200, Reply.obj("error", Reply.obj("error_code", 5, "error_msg",
                "User authorization failed: invalid access_token.")));
    }

    private void addInstagram(Router router) {
        // The log-in page: a new account; response_type=token -> redirect_uri#access_token=...,
        // response_type=code -> redirect_uri?code=... (exchanged by POST /oauth/access_token).
        router.on("GET", INSTAGRAM + "/oauth/authorize/?", call -> {
            // Unlike Instagram's authorize page, which asks the user to log in and checks
            // client_id and redirect_uri against the registered app, this stub makes a new account
            // at once and redirects without checking either.
            State.Social account = call.state.newSocial("instagram");
            if ("code".equals(call.param("response_type"))) {
                String code = "code" + call.state.newId();
                call.state.codes.put(code, account);
                return Reply.redirect(call.param("redirect_uri") + "?code=" + code);
            }
            return Reply.redirect(call.param("redirect_uri") + "#access_token=" + call.state.token(account));
        });
        router.on("POST", INSTAGRAM + "/oauth/access_token", call -> {
            // Instagram's token exchange also requires client_id, client_secret, grant_type and
            // redirect_uri; this stub checks only that the code was issued for an instagram
            // account.
            State.Social account = call.state.codes.remove(String.valueOf(call.param("code")));
            if (account == null || !account.network.equals("instagram")) {
                return Reply.json(400, Reply.obj("error_type", "OAuthException", "code", 400,
                        "error_message", "No matching code found."));
            }
            return Reply.json(200, Reply.obj("access_token", call.state.token(account), "user", Reply.obj(
                    "id", account.id, "username", account.name, "full_name", account.name)));
        });
        // {"pagination":{"next_url","next_max_id"},"meta":{"code":200},"data":[{"id","type":"image",
        // "created_time","images":{"thumbnail","low_resolution","standard_resolution":{"url","width","height"}},
        // "likes":{"count"},"user_has_liked"}]} newest first; count, max_id (the media after it).
        router.on("GET", INSTAGRAM + "/v1/users/self/media/recent/?", call -> {
            State.Social account = call.state.social("instagram", call.param("access_token"));
            if (account == null) {
                return instagramTokenError();
            }
            List<State.Photo> media = new ArrayList<>();
            account.albums.forEach(album -> media.addAll(0, album.photos));
            int start = 0;
            for (int i = 0; i < media.size(); i++) {
                start = media.get(i).id.equals(call.param("max_id")) ? i + 1 : start;
            }
            List<State.Photo> page = State.take(media.subList(start, media.size()), call.intParam("count", 20));
            List<Object> data = new ArrayList<>();
            for (State.Photo photo : page) {
                data.add(Reply.obj("id", photo.id, "type", "image", "images", Reply.obj(
                        "thumbnail", image(photo, 150), "low_resolution", image(photo, 306),
                        "standard_resolution", image(photo, 612)),
                        "likes", Reply.obj("count", call.state.socialById.values().stream()
                                .filter(s -> s.likedMedia.contains(photo.id)).count()),
                        "user_has_liked", account.likedMedia.contains(photo.id),
                        "user", Reply.obj("id", account.id, "username", account.name)));
            }
            boolean more = start + page.size() < media.size();
            String last = page.isEmpty() ? null : page.get(page.size() - 1).id;
            return Reply.json(200, Reply.obj("pagination", more ? Reply.obj("next_url",
                    "https://api.instagram.com/v1/users/self/media/recent?access_token=" + call.param("access_token")
                            + "&max_id=" + last, "next_max_id", last) : Reply.obj(),
                    "meta", Reply.obj("code", 200), "data", data));
        });
        // The like mirror: POST or DELETE /v1/media/{id}/likes -> {"meta":{"code":200},"data":null}.
        for (String method : new String[] {"POST", "DELETE"}) {
            router.on(method, INSTAGRAM + "/v1/media/([^/]+)/likes", call -> {
                State.Social account = call.state.social("instagram", call.param("access_token"));
                if (account == null) {
                    return instagramTokenError();
                }
                String id = call.group(1);
                if (!call.state.photos.containsKey(id)) {
                    return Reply.json(400, Reply.obj("meta", Reply.obj("error_type", "APINotFoundError",
                            "code", 400, "error_message", "invalid media id")));
                }
                if (call.method.equals("POST")) {
                    account.likedMedia.add(id);
                } else {
                    account.likedMedia.remove(id);
                }
                Map<String, Object> answer = Reply.obj("meta", Reply.obj("code", 200));
                answer.put("data", null);
                return Reply.json(200, answer);
            });
        }
    }

    private static Map<String, Object> image(State.Photo photo, int size) {
        return Reply.obj("url", State.photoUrl(photo, size), "width", size, "height", size);
    }

    private static Reply instagramTokenError() {
        return Reply.json(400, Reply.obj("meta", Reply.obj("error_type", "OAuthAccessTokenException", "code", 400,
                "error_message", "The access_token provided is invalid.")));
    }
}
