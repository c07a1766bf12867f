/*
 * Turns an Account into a client User and installs it as the running session. An account with no
 * UUID gets the offline UUID derived from its username. offlineUuid hashes "OfflinePlayer:" plus
 * the UTF-8 name into a name-based UUID, so the same name always yields the same UUID.
 */
package com.example.accountswitcher.session;

import com.example.accountswitcher.auth.Account;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class SessionUtil {
    private SessionUtil() {}

    /** Replace the running client's session. */
    public static void apply(Account account) {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = account.uuid != null ? account.uuid : offlineUuid(account.username);
        User session = new User(
                account.username,
                uuid,
                account.accessToken,
                Optional.ofNullable(account.xuid),
                Optional.empty()
        );
        // This assigns the client's session field directly, replacing the previous user.
        mc.user = session;
    }

    /** Offline-mode UUID derived from the username. */
    public static UUID offlineUuid(String username) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }
}
