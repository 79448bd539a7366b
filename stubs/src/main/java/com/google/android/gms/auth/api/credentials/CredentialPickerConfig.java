// Stand-in for Google Play services' CredentialPickerConfig: how a credential picker is shown,
// which the stand-in picker does not need.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {

    public static class Builder {
        public Builder setShowCancelButton(boolean showCancelButton) {
            // The flag is ignored here, unlike Play services, which shows or hides the picker's
            // cancel button by it.
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig();
        }
    }
}
