/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, which no registry here
 * serves. There is no Play services connection to make: connect() reports the client connected at once, and
 * disconnect() has nothing to close.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private ConnectionCallbacks connectionCallbacks;
    private OnConnectionFailedListener onConnectionFailedListener;

    private GoogleApiClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        this.connectionCallbacks = connectionCallbacks;
        this.onConnectionFailedListener = onConnectionFailedListener;
    }

    public void connect() {
        if (connectionCallbacks != null) {
            // The callback runs inside connect() itself, with a null hint, unlike Play services,
            // which connects in the background and calls back later; the failed-connection
            // listener is never called here.
            connectionCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
    }

    public boolean isConnecting() {
        // Always false in this stub, unlike Play services, which reports true while a connection
        // attempt is under way.
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks = callbacks;
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        onConnectionFailedListener = listener;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (connectionCallbacks == callbacks) {
            connectionCallbacks = null;
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        if (onConnectionFailedListener == listener) {
            onConnectionFailedListener = null;
        }
    }

    public static class Builder {
        private final ConnectionCallbacks connectionCallbacks;
        private final OnConnectionFailedListener onConnectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener onConnectionFailedListener) {
            this.connectionCallbacks = connectionCallbacks;
            this.onConnectionFailedListener = onConnectionFailedListener;
        }

        /**
         * The stand-in connects alike whatever the API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, onConnectionFailedListener);
        }
    }
}
