/* Stand-in for the game's session: who is signed in and with which token. */
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public record User(String name, UUID uuid, String accessToken, Optional<String> xuid, Optional<String> clientId) {
    public String getName() { return name; }
}
