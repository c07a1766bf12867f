/*
 * Runs the real MicrosoftAuth against a SignInStandIn started once for the class, reached through
 * the accountswitcher.authBase property. The test plays the browser by calling the service's /link
 * with the code read from a progress message. The mod is loaded once, while each test clears the
 * config, reloads storage and sets the client id, so no account carries over from one test to the
 * next.
 */
package com.example.accountswitcher.auth;

import static com.example.accountswitcher.TestGame.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.TestGame;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.signin.SignInStandIn;

/** Microsoft sign-in and refresh against the sign-in stand-in, with the test in the browser's place. */
class MicrosoftAuthTest {
    /**
     * Set before each test. failedSignInsSayWhy switches to an empty id and then back to this one.
     */
    private static final String CLIENT_ID = "0000aaaa-1111-2222-3333-444455556666";
    private static SignInStandIn service;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        TestGame.clearConfig();
        Main.loadMods();
        // Tokens live 30 seconds, within the 60 seconds in which an account counts as expired.
        service = new SignInStandIn(Set.of("Steve"), 30);
        base = service.start();
        // Set after start so that it carries the service's actual address; every MicrosoftAuth
        // endpoint then goes there.
        System.setProperty("accountswitcher.authBase", base);
    }

    @AfterAll
    static void stop() { service.stop(); }

    @BeforeEach
    void customClientId() throws Exception {
        TestGame.clearConfig();
        AccountSwitcherMod.storage().load();
        Config.setAzureClientId(CLIENT_ID);
    }

    /** The person in the browser signs NAME in for the code that the progress message shows. */
    private static void browserSignsIn(String progress, String name) {
        // Only the "Enter code ..." message acts, and the other progress messages are ignored.
        if (!progress.startsWith("Enter code ")) return;
        // Splitting on spaces makes "Enter code ABC in the browser" give "ABC" at index 2, so this
        // relies on the code containing no spaces.
        String code = progress.split(" ")[2];
        try {
            // This runs inside the progress callback on the thread of loginWithBrowser, before its
            // first poll. The code is therefore already linked when polling begins.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/link?code=" + code + "&user=" + name)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Account signIn(String name) throws Exception {
        // The URL is ignored and the sign-in is never cancelled.
        return MicrosoftAuth.loginWithBrowser(url -> { }, msg -> browserSignsIn(msg, name), () -> false);
    }

    @Test
    void addOnlineSignsInAndSavesTheAccount() throws Exception {
        Minecraft mc = TestGame.atTitleScreen();
        Main.click(mc, "Keychain");
        Main.click(mc, "Add Online");
        String screen = waitFor(mc, "Enter code ");
        // The screen text is cut down to the line that starts at "Enter code ", so browserSignsIn
        // sees the same shape as a progress message.
        browserSignsIn(screen.substring(screen.indexOf("Enter code ")).lines().findFirst().orElseThrow(), "Steve");

        waitFor(mc, "row 1: M  Steve  Microsoft");
        Account a = AccountSwitcherMod.storage().getAccounts().get(0);
        assertEquals(Account.Type.MICROSOFT, a.type);
        assertEquals("Steve", a.username);
        assertNotNull(a.uuid);
        assertTrue(a.accessToken.length() > 20 && a.refreshToken.startsWith("refresh-"));
        assertTrue(a.xuid.matches("\\d+"));
        // The service's tokens live 30 seconds, so the expiry must fall between now and 31 seconds
        // from now.
        assertTrue(a.expiresAt.isAfter(Instant.now()) && a.expiresAt.isBefore(Instant.now().plusSeconds(31)));
    }

    @Test
    void usingAnExpiredAccountRefreshesItFirst() throws Exception {
        Account old = signIn("Steve");
        AccountSwitcherMod.storage().add(old);
        Minecraft mc = TestGame.atTitleScreen();
        Main.click(mc, "Keychain");
        // A 30-second token already falls inside the 60-second window, so an account that has just
        // signed in shows as expired and is refreshed when used.
        waitFor(mc, "expired (will refresh on use)");
        Main.row(mc, 1, 0);

        waitFor(mc, "== Title screen ==");
        Account fresh = AccountSwitcherMod.storage().getAccounts().get(0);
        assertEquals(old.uuid, fresh.uuid);
        // The refresh has to produce new tokens for the same profile, and the session must take
        // the fresh access token.
        assertNotEquals(old.refreshToken, fresh.refreshToken);
        assertNotEquals(old.accessToken, fresh.accessToken);
        assertEquals(fresh.accessToken, mc.getUser().accessToken());
    }

    @Test
    void failedSignInsSayWhy() {
        Config.setAzureClientId("");
        // An empty id must fail at the first request, and the assertion matches the error text
        // that json takes from the service's answer.
        assertTrue(assertThrows(Exception.class, () -> signIn("Steve")).getMessage().contains("'YOUR_AZURE_CLIENT_ID' is not a registered"));

        Config.setAzureClientId(CLIENT_ID);
        assertTrue(assertThrows(Exception.class, () -> signIn("Alex")).getMessage().contains("doesn't own Minecraft"));

        // With cancel true from the start, the loop throws before its first sleep, so only the
        // device-code request counts against the one second.
        long start = System.currentTimeMillis();
        assertEquals("Sign-in cancelled.", assertThrows(Exception.class,
                () -> MicrosoftAuth.loginWithBrowser(url -> { }, msg -> { }, () -> true)).getMessage());
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
