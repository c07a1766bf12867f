/*
 * Drives the Keychain screen in the test game. Each test clears the config, reloads the mod's
 * storage, opens a title screen signed in as Player and clicks Keychain. waitFor then renders
 * repeatedly until the expected text appears. As the tests use it, Main.row's third argument picks
 * the mouse button: 0 switches to the row and 1 removes it.
 */
package com.example.accountswitcher.gui;

import static com.example.accountswitcher.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.TestGame;
import com.example.accountswitcher.auth.Account;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the Keychain screen, reached through the title screen's button. */
class AccountScreensTest {
    /**
     * A new game is made for every test in openKeychain.
     */
    private Minecraft mc;

    @BeforeAll
    static void startMod() throws Exception {
        TestGame.clearConfig();
        Main.loadMods();
    }

    @BeforeEach
    void openKeychain() throws Exception {
        TestGame.clearConfig();
        AccountSwitcherMod.storage().load();
        mc = TestGame.atTitleScreen();
        Main.click(mc, "Keychain");
    }

    /**
     * "Add and use" also makes the new account the active one, so after several adds the last one
     * added is active.
     */
    private void addOffline(String name) {
        Main.click(mc, "Add Offline");
        Main.type(mc, name);
        Main.click(mc, "Add and use");
    }

    @Test
    void addOfflineAcceptsOnlyAValidName() throws Exception {
        waitFor(mc, "No accounts saved yet.");
        Main.click(mc, "Add Offline");
        Main.type(mc, "a b");
        // A name with a space must leave the add button inactive.
        waitFor(mc, "[Add and use] (inactive)");
        Main.type(mc, "Steve");
        Main.click(mc, "Add and use");

        String screen = waitFor(mc, "Added Steve");
        assertTrue(screen.contains("Signed in as Steve"));
        // A row shows a type letter, the name, the type and the ACTIVE marker.
        assertTrue(screen.contains("row 1: O  Steve  Offline  ● ACTIVE"));
        assertEquals("Steve", AccountSwitcherMod.storage().getAccounts().get(0).username);
    }

    @Test
    void leftClickSwitchesTheSessionToTheRow() throws Exception {
        addOffline("Steve");
        addOffline("Alex");
        // Row 1 is Steve, the first added. Alex was active after his own add, so the switch shows
        // up as a change in the session's name.
        Main.row(mc, 1, 0);

        waitFor(mc, "== Title screen ==");
        assertEquals("Steve", mc.getUser().getName());
        Main.click(mc, "Keychain");
        waitFor(mc, "row 1: O  Steve  Offline  ● ACTIVE");
    }

    @Test
    void rightClickRemovesTheRow() throws Exception {
        addOffline("Steve");
        addOffline("Alex");
        Main.row(mc, 1, 1);

        String screen = waitFor(mc, "Removed Steve");
        // Once Steve is removed, Alex moves up to row 1.
        assertTrue(screen.contains("row 1: O  Alex"));
        assertEquals(List.of("Alex"), AccountSwitcherMod.storage().getAccounts().stream().map(a -> a.username).toList());
    }
}
