/*
 * Stand-in for com.facebook.Session of the Facebook SDK 3.x, which no registry here serves. There is no Facebook to
 * sign in to: the log-in call (openActiveSession with the log-in UI allowed) opens the session at once with an access
 * token of its own, which the app then hands to its own server as a Facebook log-in, and reports it through the
 * StatusCallback. Without the log-in UI and with no session opened before, it reports a closed session. An opened
 * session holds the basic read permission and is granted the publish permissions that are asked for.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Session {
    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final List<String> permissions = new ArrayList<String>();

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The active session, made anew when there is none or it is closed. With allowLoginUI the session opens at once
     * with a new token; otherwise only a session opened before stays open, and any other is reported closed.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = activeSession;
        if (session == null || session.isClosed()) {
            session = new Session(activity);
            setActiveSession(session);
        }
        if (!session.isOpened()) {
            if (allowLoginUI) {
                session.accessToken = "standin-" + UUID.randomUUID().toString().replace("-", "");
                session.expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
                session.permissions.add("basic_info");
                session.state = SessionState.OPENED;
            } else {
                session.state = SessionState.CLOSED;
            }
        }
        if (callback != null) {
            callback.call(session, session.state, null);
        }
        return session;
    }

    /**
     * The stand-in starts no log-in activity, so no activity result is its own.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Grants the asked permissions to an opened session at once.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (isOpened()) {
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
