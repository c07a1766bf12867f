/*
 * Static holder for the key-value settings file, which now holds the Microsoft client id. load
 * fills the shared Properties from disk, or writes an empty file with its header, and the setter
 * saves at once. All methods except the format check are synchronized on the class, so reads and
 * writes of the shared properties don't interleave.
 */
package com.example.accountswitcher.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple on-disk config for Keychain (lives at
 * {@code <config>/account-switcher.properties}).
 *
 * <p>{@code azure_client_id} is the OAuth client identifier used for Microsoft
 * sign-ins.
 */
public final class Config {

    private static final Logger LOG = LoggerFactory.getLogger("accountswitcher.config");

    /** Default Azure OAuth Client ID, used when no custom ID is configured. */
    private static final String DEFAULT_CLIENT_ID = "YOUR_AZURE_CLIENT_ID";

    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("account-switcher.properties");

    private static final Pattern UUID_FMT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private static final Properties PROPS = new Properties();

    private Config() {}

    public static synchronized void load() {
        PROPS.clear();
        if (!Files.exists(FILE)) {
            save(); // create the file with its header comment
            return;
        }
        try (BufferedReader in = Files.newBufferedReader(FILE)) {
            PROPS.load(in);
        } catch (IOException e) {
            // A read failure leaves the properties empty, so the default client id is used.
            LOG.warn("Could not read {}", FILE, e);
        }
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(FILE)) {
                PROPS.store(out, "Account Switcher config. Leave azure_client_id blank to "
                        + "use the bundled default. Set it explicitly only if Microsoft revokes the default.");
            }
        } catch (IOException e) {
            LOG.warn("Could not write {}", FILE, e);
        }
    }

    /** Returns the effective client id: user override, else bundled default. */
    public static synchronized String getAzureClientId() {
        String configured = PROPS.getProperty("azure_client_id", "").trim();
        // Blank or whitespace-only values fall back to the default; for example a stored value of
        // two spaces gives DEFAULT_CLIENT_ID.
        return configured.isEmpty() ? DEFAULT_CLIENT_ID : configured;
    }

    public static synchronized boolean hasUserOverride() {
        return !PROPS.getProperty("azure_client_id", "").trim().isEmpty();
    }

    public static synchronized void setAzureClientId(String id) {
        // Null or blank clears the override, so getAzureClientId falls back to the default; no
        // format check happens here.
        PROPS.setProperty("azure_client_id", id == null ? "" : id.trim());
        save();
    }

    public static boolean isValidClientIdFormat(String id) {
        // Accepts the 8-4-4-4-12 hexadecimal layout after trimming, in either letter case; null
        // gives false.
        return id != null && UUID_FMT.matcher(id.trim()).matches();
    }
}
