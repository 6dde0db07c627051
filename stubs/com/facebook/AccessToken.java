// Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-core). Facebook's login service,
// which issues it, cannot run here: the stand-in's LoginManager issues one for the user picked at log-in. The
// current token is held until log-out, and it expires as the SDK's does (60 days; data access after 90 days).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {
    private static final long EXPIRES_IN_MS = 60L * 24 * 60 * 60 * 1000;
    private static final long DATA_ACCESS_EXPIRES_IN_MS = 90L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final long expires;
    private final long dataAccessExpires;

    public AccessToken(String applicationId, String userId, Collection<String> permissions) {
        this.token = UUID.randomUUID().toString();
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        long now = System.currentTimeMillis();
        this.expires = now + EXPIRES_IN_MS;
        this.dataAccessExpires = now + DATA_ACCESS_EXPIRES_IN_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only a static field here; the library also stores the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /** Re-issues the current token with fresh expiry times, as a refresh by the service would. */
    public static void refreshCurrentAccessTokenAsync() {
        AccessToken current = currentAccessToken;
        if (current != null && !current.isDataAccessExpired()) {
            currentAccessToken = new AccessToken(current.applicationId, current.userId, current.permissions);
        }
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public boolean isDataAccessExpired() {
        return System.currentTimeMillis() >= dataAccessExpires;
    }
}
