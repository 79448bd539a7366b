// Stand-in for Google Play services' GoogleApiClient: no service to reach, so an auto-managed
// client is connected once built and stays so until disconnected; it keeps the options of its APIs.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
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
        mApis = builder.mApis;
        mConnected = builder.mAutoManaged;
    }

    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void clearDefaultAccountAndReconnect() {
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
        private final Map<Api<?>, Object> mApis = new HashMap<>();
        private boolean mAutoManaged;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.put(api, null);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
