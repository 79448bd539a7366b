// Stand-in for Google Play services' CredentialRequest: which saved credentials are asked for; the
// stand-in credentials API answers every request alike.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {

    public static class Builder {
        public Builder setPasswordLoginSupported(boolean supported) {
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            return this;
        }

        public CredentialRequest build() {
            // This builds even when nothing is set, unlike Play services, which throws
            // IllegalStateException when neither password login nor any account type is asked for.
            return new CredentialRequest();
        }
    }
}
