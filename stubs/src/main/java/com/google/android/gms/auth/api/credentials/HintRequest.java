// Stand-in for Google Play services' HintRequest: which identifiers the hint picker offers.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    final CredentialPickerConfig mHintPickerConfig;
    final boolean mEmailAddressIdentifierSupported;
    final String[] mAccountTypes;

    private HintRequest(Builder builder) {
        mHintPickerConfig = builder.mHintPickerConfig;
        mEmailAddressIdentifierSupported = builder.mEmailAddressIdentifierSupported;
        mAccountTypes = builder.mAccountTypes;
    }

    public static class Builder {
        private CredentialPickerConfig mHintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean mEmailAddressIdentifierSupported;
        private String[] mAccountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            mHintPickerConfig = config;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            mEmailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            mAccountTypes = accountTypes;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
