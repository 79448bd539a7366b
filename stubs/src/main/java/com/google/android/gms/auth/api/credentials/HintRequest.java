// Stand-in for Google Play services' HintRequest: which identifiers the hint picker offers, which
// the stand-in picker does not need.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {

    public static class Builder {
        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            return this;
        }

        public HintRequest build() {
            return new HintRequest();
        }
    }
}
