/*
 * Plain mutable account record shared by storage, GUI and session code; equals and hashCode use
 * only the pair of uuid and username, so two entries with a null uuid and the same name compare
 * equal.
 */
package com.example.accountswitcher.auth;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * An account entry. Only the fields valid for the type will be populated.
 */
public final class Account {

    public enum Type { MICROSOFT, OFFLINE }

    public Type type = Type.OFFLINE;

    /** Display / in-game name. */
    public String username = "";

    /** Player UUID. */
    public UUID uuid;

    /** Access token used to start a game session. */
    public String accessToken = "";

    /** Microsoft refresh token (null for offline accounts). */
    public String refreshToken;

    /** Xbox Live identifier of the account. */
    public String xuid;

    /** Time the access token expires, or null when unknown. */
    public Instant expiresAt;

    /** True once the token is within 60 seconds of its expiry time. */
    public boolean isExpired() {
        // Example: with expiresAt at 12:00:00 this turns true from just after 11:59:00; a null
        // expiry never counts as expired.
        return expiresAt != null && Instant.now().isAfter(expiresAt.minusSeconds(60));
    }

    @Override public boolean equals(Object o) {
        return o instanceof Account a
                && Objects.equals(uuid, a.uuid)
                && Objects.equals(username, a.username);
    }

    @Override public int hashCode() { return Objects.hash(uuid, username); }
}
