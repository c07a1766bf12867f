/*
 * Client entrypoint that loads the properties config, then builds and loads the shared account
 * store, and logs how many accounts were read and whether a custom client id is set. Other classes
 * reach the store through storage(), which returns null until onInitializeClient has run.
 */
package com.example.accountswitcher;

import com.example.accountswitcher.auth.AccountStorage;
import com.example.accountswitcher.auth.Config;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keychain entrypoint.
 *
 * <p>Hosts shared singletons:
 * <ul>
 *   <li>{@link #LOGGER} &mdash; shared SLF4J logger</li>
 *   <li>{@link #storage()} &mdash; global account store, created on client init</li>
 * </ul>
 */
public final class AccountSwitcherMod implements ClientModInitializer {
    public static final String MOD_ID = "accountswitcher";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static AccountStorage storage;

    @Override
    public void onInitializeClient() {
        Config.load();
        storage = new AccountStorage();
        storage.load();
        LOGGER.info("Keychain loaded ({} accounts, azure-id={})",
                storage.getAccounts().size(),
                Config.hasUserOverride() ? "custom" : "default");
    }

    public static AccountStorage storage() { return storage; }
}
