// Stand-in for Firebase Auth: profile changes for FirebaseUser.updateProfile.
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    boolean displayNameSet;
    String displayName;

    private UserProfileChangeRequest() {
    }

    /**
     * Only display names here; Firebase's builder also sets a photo URI.
     */
    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayNameSet = true;
            request.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
