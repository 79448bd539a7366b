// Stand-in for Google Play services' GoogleApiClient: no service to reach, so an auto-managed
// client is connected once built and stays so until disconnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context mContext;
    private boolean mConnected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnected = builder.mAutoManaged;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void clearDefaultAccountAndReconnect() {
        // This only marks the client connected, unlike Play services, which also clears the chosen
        // default account before reconnecting.
        mConnected = true;
    }

    public void stopAutoManage(FragmentActivity activity) {
        disconnect();
    }

    public void disconnect() {
        mConnected = false;
    }

    public static class Builder {
        private final Context mContext;
        private boolean mAutoManaged;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
