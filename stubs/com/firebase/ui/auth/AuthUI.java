// Stand-in for FirebaseUI Auth (a sign-in service, not rebuilt here): the sign-in intent opens the stand-in
// screen PhoneSignInActivity for the configured phone number.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    static final String EXTRA_PHONE = "com.firebase.ui.auth.PHONE";
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String defaultNumber;

        IdpConfig(String defaultNumber) {
            this.defaultNumber = defaultNumber;
        }

        public static class PhoneBuilder {
            private String defaultNumber;

            public PhoneBuilder setDefaultNumber(String number) {
                defaultNumber = number;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(defaultNumber);
            }
        }
    }

    public static class SignInIntentBuilder {
        private List<IdpConfig> providers;

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = providers;
            return this;
        }

        /** An intent for the stand-in sign-in screen, carrying the first provider's phone number. */
        public Intent build() {
            Intent intent = new Intent(ACTION_SIGN_IN);
            if (providers != null && !providers.isEmpty()) {
                intent.putExtra(EXTRA_PHONE, providers.get(0).defaultNumber);
            }
            return intent;
        }
    }
}
