// Stand-in for Google Play services' CredentialRequest: which saved credentials are asked for.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    final boolean mPasswordLoginSupported;
    final String[] mAccountTypes;

    private CredentialRequest(Builder builder) {
        mPasswordLoginSupported = builder.mPasswordLoginSupported;
        mAccountTypes = builder.mAccountTypes;
    }

    public static class Builder {
        private boolean mPasswordLoginSupported;
        private String[] mAccountTypes = new String[0];

        public Builder setPasswordLoginSupported(boolean supported) {
            mPasswordLoginSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            mAccountTypes = accountTypes;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(this);
        }
    }
}
