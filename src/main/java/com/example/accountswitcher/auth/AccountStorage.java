/*
 * Keeps the account list in memory and mirrors it to one JSON file. load reads the file, decrypts
 * it when it starts with the marker prefix, and parses it with Gson, while every add or remove
 * rewrites the whole list through save. Synchronized methods guard the list, and getAccounts hands
 * out a read-only view that follows later changes.
 */
package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads / saves the account list to {@code <config>/account-switcher.json}.
 *
 * <p>The file is encrypted at rest using {@link TokenCrypto} and prefixed with a
 * magic header so older plaintext files are still readable (and transparently
 * re-saved as encrypted).
 */
public final class AccountStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (i, t, c) -> new JsonPrimitive(i.toString()))
            .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (j, t, c) -> Instant.parse(j.getAsString()))
            .create();
    private static final Type LIST_TYPE = new TypeToken<List<Account>>() {}.getType();
    private static final String ENC_PREFIX = "$keychain1$";

    private final Path file;
    private final List<Account> accounts = new ArrayList<>();

    public AccountStorage() {
        this.file = FabricLoader.getInstance().getConfigDir().resolve("account-switcher.json");
    }

    public List<Account> getAccounts() {
        return Collections.unmodifiableList(accounts);
    }

    /**
     * Every early return below leaves the list empty, so a missing, unreadable, blank,
     * undecryptable or malformed file all behave like having no accounts.
     */
    public synchronized void load() {
        accounts.clear();
        if (!Files.exists(file)) return;

        String content;
        try {
            content = Files.readString(file).trim();
        } catch (IOException e) {
            AccountSwitcherMod.LOGGER.error("Failed to read accounts file", e);
            return;
        }
        if (content.isEmpty()) return;

        String json;
        boolean migrated = false;
        if (content.startsWith(ENC_PREFIX)) {
            json = TokenCrypto.decrypt(content.substring(ENC_PREFIX.length()));
            if (json == null) {
                AccountSwitcherMod.LOGGER.warn("Saved accounts couldn't be decrypted on this user/machine. "
                        + "Starting fresh — re-add accounts to use them again.");
                return;
            }
        } else {
            // Legacy plaintext file. Accept it, then re-save encrypted so
            // subsequent reads use the safe path.
            json = content;
            migrated = true;
            AccountSwitcherMod.LOGGER.info("Migrating older plaintext accounts file to encrypted format.");
        }

        try {
            List<Account> loaded = GSON.fromJson(json, LIST_TYPE);
            // Gson returns null for a body that is just null, and that case leaves the list empty.
            if (loaded != null) accounts.addAll(loaded);
        } catch (Exception e) {
            AccountSwitcherMod.LOGGER.error("Saved accounts JSON was malformed; starting fresh", e);
            accounts.clear();
            return;
        }

        // Only the plaintext path re-saves, rewriting the file as prefix plus encrypted body; a
        // parse failure has already returned and skips this.
        if (migrated) save();
    }

    public synchronized void save() {
        try {
            String json = GSON.toJson(accounts);
            String body = ENC_PREFIX + TokenCrypto.encrypt(json);
            Files.createDirectories(file.getParent());
            Files.writeString(file, body);
        } catch (Exception e) {
            // Any failure, including one from encryption, is only logged; when it happens before
            // the write, the existing file stays unchanged.
            AccountSwitcherMod.LOGGER.error("Failed to save accounts", e);
        }
    }

    public synchronized void add(Account account) {
        // Replaces an older entry with the same non-null uuid, so a refreshed account takes its
        // place at the end of the list; accounts with a null uuid are never replaced and can
        // repeat.
        accounts.removeIf(a -> a.uuid != null && a.uuid.equals(account.uuid));
        accounts.add(account);
        save();
    }

    public synchronized void remove(Account account) {
        // Matches by equals, that is uuid plus username, and removes only the first match.
        accounts.remove(account);
        save();
    }
}
