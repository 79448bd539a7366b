// Stand-in for Google Play services' CredentialPickerConfig: how a credential picker is shown.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {
    final boolean mShowCancelButton;

    private CredentialPickerConfig(boolean showCancelButton) {
        mShowCancelButton = showCancelButton;
    }

    public static class Builder {
        private boolean mShowCancelButton;

        public Builder setShowCancelButton(boolean showCancelButton) {
            mShowCancelButton = showCancelButton;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(mShowCancelButton);
        }
    }
}
