/*
 * Main account screen. init lays out the list and two buttons that open the add screens, row
 * clicks come back through useAndClose and removeAndRefresh, and each frame draws the title,
 * current user, toast and hints. The toast fields are volatile, so showToast can be called from
 * worker threads while rendering reads them on the client thread. Leaving always returns to the
 * screen passed to the constructor.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;
import com.example.accountswitcher.session.SessionUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main screen:
 * <ul>
 *   <li>Centered "Keychain" title with a subtitle showing the
 *       currently-signed-in player.</li>
 *   <li>Two action buttons below the list: "Add Online" (Microsoft sign-in)
 *       and "Add Offline".</li>
 *   <li>Transient toast shown in the top-right after sign-ins and removals.</li>
 * </ul>
 */
public final class AccountSwitcherScreen extends Screen {

    private static final long TOAST_DURATION_MS = 3500;

    private final Screen parent;
    private AccountListWidget list;

    private volatile String toastText;
    private volatile long toastUntil;

    public AccountSwitcherScreen(Screen parent) {
        super(Component.literal("Keychain"));
        this.parent = parent;
    }

    /** Safe to call from any thread. */
    public void showToast(String text) {
        this.toastText = text;
        // Example: a call at 1000 ms sets toastUntil to 4500, and the toast draws until then;
        // another call replaces the text and restarts the timer.
        this.toastUntil = System.currentTimeMillis() + TOAST_DURATION_MS;
    }

    @Override protected void init() {
        // The list runs from y 60 to 64 pixels above the bottom, which leaves room for the
        // buttons; with height 240 it is 116 pixels tall, with rows 38 pixels high.
        int listTop = 60;
        int listBottom = this.height - 64;
        this.list = new AccountListWidget(this, minecraft, this.width,
                listBottom - listTop, listTop, 38);
        // init runs again whenever the screen is rebuilt, so the list is recreated and reloaded
        // from storage each time.
        this.list.refresh();
        addRenderableWidget(list);

        int btnY = this.height - 40;
        // Two 150-wide buttons with an 8-pixel gap, centered: the left one starts 154 pixels left
        // of center and the right one 4 pixels right of it.
        addRenderableWidget(Button.builder(Component.literal("Add Online"),
                b -> minecraft.setScreen(new AddMicrosoftScreen(this)))
            .bounds(this.width / 2 - 154, btnY, 150, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Add Offline"),
                b -> minecraft.setScreen(new OfflineAccountScreen(this)))
            .bounds(this.width / 2 + 4, btnY, 150, 20).build());
    }

    public void useAndClose(Account a) {
        // The refresh path needs an expired Microsoft account with a refresh token; any other
        // account is applied at once with its stored token.
        if (a.type == Account.Type.MICROSOFT && a.isExpired() && a.refreshToken != null) {
            // Kick off a silent refresh before applying so the new access token wins.
            new Thread(() -> {
                try {
                    Account refreshed = MicrosoftAuth.refresh(a, msg -> { });
                    // The refreshed account is stored before use; add replaces the old entry by
                    // uuid and saves the file.
                    AccountSwitcherMod.storage().add(refreshed);
                    // The session change and screen switch are posted to the client thread,
                    // because this code runs on the refresh thread.
                    minecraft.execute(() -> {
                        SessionUtil.apply(refreshed);
                        minecraft.setScreen(parent);
                    });
                } catch (Exception ex) {
                    AccountSwitcherMod.LOGGER.error("Microsoft refresh failed; using stale token", ex);
                    // On any refresh failure, the original account with its old token is applied
                    // anyway.
                    minecraft.execute(() -> {
                        SessionUtil.apply(a);
                        minecraft.setScreen(parent);
                    });
                }
            }, "Keychain-Refresh").start();
            return;
        }
        SessionUtil.apply(a);
        minecraft.setScreen(parent);
    }

    public void removeAndRefresh(Account a) {
        AccountSwitcherMod.storage().remove(a);
        list.refresh();
        showToast("Removed " + a.username);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);

        // Title + subtitle.
        g.centeredText(font, "Keychain", this.width / 2, 16, 0xFFFFFFFF);
        String current = "Signed in as " + Minecraft.getInstance().getUser().getName();
        g.centeredText(font, current, this.width / 2, 30, 0xFF9AA3B0);

        // Accent line under subtitle.
        g.fill(this.width / 2 - 200, 50, this.width / 2 + 200, 51, 0x33FFFFFF);

        // Toast.
        long now = System.currentTimeMillis();
        // Draws only while the deadline lies in the future; null text means no toast has been
        // shown yet.
        if (toastText != null && now < toastUntil) {
            int textW = font.width(toastText);
            int padding = 12;
            int boxW = textW + padding * 2;
            int boxH = 18;
            int x1 = this.width - 12;
            // Right-aligned 12 pixels from the edge: text 80 pixels wide gives a 104-wide box
            // starting at width - 116.
            int x0 = x1 - boxW;
            int y0 = 12;
            int y1 = y0 + boxH;
            g.fill(x0, y0, x1, y1, 0xCC0E1A14);
            g.fill(x0, y0, x1,        y0 + 1, 0xFF55D67A);
            g.fill(x0, y1 - 1, x1, y1,        0xFF55D67A);
            g.text(font, toastText, x0 + padding, y0 + 5, 0xFF55D67A);
        }

        // Empty-state hint when the list has no accounts.
        if (list != null && list.children().isEmpty()) {
            g.centeredText(font, "No accounts saved yet.", this.width / 2, this.height / 2 - 8, 0xFFCFD3DA);
            g.centeredText(font, "Click \"Add Online\" or \"Add Offline\" below to begin.", this.width / 2, this.height / 2 + 6, 0xFF8A93A2);
        }

        // Footer hint.
        String hint = "Click to switch  ·  Right-click to remove  ·  Esc to close";
        g.centeredText(font, hint, this.width / 2, this.height - 14, 0xFF6B7280);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
