/*
 * Checks that after Main.loadMods the mod's storage holds exactly the one account that a separate
 * AccountStorage saved earlier. The config is cleared first so that no other account can be
 * present.
 */
package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.AccountStorage;

import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class AccountSwitcherModTest {

    @Test
    void clientInitStartedByTheLoaderReadsTheSavedAccounts() throws Exception {
        TestGame.clearConfig();
        Account steve = new Account();
        steve.username = "Steve";
        new AccountStorage().add(steve);

        Main.loadMods();

        assertEquals(List.of(steve), AccountSwitcherMod.storage().getAccounts());
    }
}
