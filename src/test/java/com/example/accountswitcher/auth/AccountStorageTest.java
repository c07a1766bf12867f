/*
 * Tests AccountStorage against the real accounts file in the config folder. Each case writes
 * through one AccountStorage and reads back through a fresh one by way of reloaded, so what gets
 * checked is what actually reached the file. The file is deleted before every test.
 */
package com.example.accountswitcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountStorageTest {
    /**
     * The tests read and write this file directly, so it has to be the same file that
     * AccountStorage saves to.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("account-switcher.json");

    @BeforeEach
    void emptyConfig() throws Exception {
        Files.createDirectories(file.getParent());
        Files.deleteIfExists(file);
    }

    private static Account account(String name, UUID uuid) {
        Account a = new Account();
        a.username = name;
        a.uuid = uuid;
        return a;
    }

    private static List<Account> reloaded() {
        AccountStorage storage = new AccountStorage();
        storage.load();
        return storage.getAccounts();
    }

    @Test
    void savedAccountsComeBackWithTheirTokensAndExpiry() throws Exception {
        Account ms = account("Steve", UUID.randomUUID());
        ms.type = Account.Type.MICROSOFT;
        ms.accessToken = "access-secret";
        ms.refreshToken = "refresh-secret";
        ms.xuid = "2535";
        ms.expiresAt = Instant.parse("2030-01-02T03:04:05Z");
        new AccountStorage().add(ms);

        String body = Files.readString(file);
        // The file starts with the "$keychain1$" prefix and contains neither the name nor any
        // token text, so names are stored encrypted along with the tokens.
        assertTrue(body.startsWith("$keychain1$"));
        assertFalse(body.contains("Steve") || body.contains("secret"));
        Account back = reloaded().get(0);
        // Comparing two lists checks all seven fields in a single assertion.
        assertEquals(List.of(Account.Type.MICROSOFT, "Steve", ms.uuid, "access-secret", "refresh-secret", "2535", ms.expiresAt),
                List.of(back.type, back.username, back.uuid, back.accessToken, back.refreshToken, back.xuid, back.expiresAt));
    }

    @Test
    void addReplacesTheEntryWithTheSameUuid() {
        UUID uuid = UUID.randomUUID();
        AccountStorage storage = new AccountStorage();
        storage.add(account("Old", uuid));
        storage.add(account("Other", UUID.randomUUID()));
        storage.add(account("New", uuid));
        // The replaced entry is dropped and the new one goes to the end, so the order becomes
        // Other, New and not New, Other.
        assertEquals(List.of("Other", "New"), reloaded().stream().map(a -> a.username).toList());
    }

    @Test
    void plaintextFileIsReadThenSavedEncrypted() throws Exception {
        // Plain JSON with no prefix. The first load reads it and rewrites the file encrypted, and
        // the second load shows that the encrypted copy reads back.
        Files.writeString(file, "[{\"type\":\"OFFLINE\",\"username\":\"Alex\",\"accessToken\":\"0\"}]");
        assertEquals("Alex", reloaded().get(0).username);
        assertTrue(Files.readString(file).startsWith("$keychain1$"));
        assertEquals("Alex", reloaded().get(0).username);
    }

    @Test
    void undecryptableOrMalformedFileStartsEmpty() throws Exception {
        new AccountStorage().add(account("Steve", UUID.randomUUID()));
        String body = Files.readString(file);
        int i = body.length() / 2;
        // 'A' becomes 'B' and any other character becomes 'A', so the middle character of the
        // stored text always changes.
        Files.writeString(file, body.substring(0, i) + (body.charAt(i) == 'A' ? 'B' : 'A') + body.substring(i + 1));
        assertTrue(reloaded().isEmpty());

        // Truncated JSON with no prefix must load as an empty list rather than throw.
        Files.writeString(file, "[{\"username\": ");
        assertTrue(reloaded().isEmpty());
    }
}
