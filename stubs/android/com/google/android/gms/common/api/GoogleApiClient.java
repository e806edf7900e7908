package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleApiClient: connect() connects at once (there is no Play
 * services app to bind to) and calls the ConnectionCallbacks' onConnected before it returns.
 * The client keeps its Context, which LocationServices' FusedLocationApi uses to reach Android's
 * LocationManager.
 */
public abstract class GoogleApiClient {

    public abstract Context getContext();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        /**
         * The listeners are stored but build() never passes them on, so onConnectionFailed is
         * never called; real Play services calls it when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        /**
         * No API needs to be added, as the apis list is never read; real Play services' build()
         * rejects a builder with no API.
         */
        public GoogleApiClient build() {
            final Context clientContext = context;
            final List<ConnectionCallbacks> callbacks = new ArrayList<>(connectionCallbacks);
            return new GoogleApiClient() {
                private boolean connected;

                @Override
                public Context getContext() {
                    return clientContext;
                }

                @Override
                public void connect() {
                    if (connected) {
                        return;
                    }
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }

                @Override
                public void disconnect() {
                    connected = false;
                }

                @Override
                public boolean isConnected() {
                    return connected;
                }
            };
        }
    }
}
