/*
 * Client entrypoint that loads the properties config, then builds and loads the shared account
 * store, logs how many accounts were read and whether a custom client id is set, and adds the
 * "Keychain" button to the title screen. Other classes reach the store through storage(), which
 * returns null until onInitializeClient has run.
 */
package com.example.accountswitcher;

import com.example.accountswitcher.auth.AccountStorage;
import com.example.accountswitcher.auth.Config;
import com.example.accountswitcher.gui.AccountSwitcherScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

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
        // The title screen's "Keychain" button opens the account screen.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen) {
                Screens.getButtons(screen).add(Button.builder(Component.literal("Keychain"),
                        b -> client.setScreen(new AccountSwitcherScreen(screen)))
                    .bounds(width / 2 + 104, height / 4 + 48, 80, 20).build());
            }
        });
    }

    public static AccountStorage storage() { return storage; }
}
