/*
 * Microsoft sign-in screen that drives one background login. init starts a daemon worker once; the
 * worker calls MicrosoftAuth.loginWithBrowser and reports the auth URL and progress back through
 * volatile fields, which the client thread renders each frame. The state moves once from RUNNING
 * to SUCCESS or FAILED by compare-and-set, and init reapplies button states from it, so a rebuilt
 * screen keeps the right buttons. Cancel and close set a shared flag that the login polls and that
 * silences failure handling.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.auth.MicrosoftAuth;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Centered "Sign in with Microsoft" screen.
 * <p>
 * While running: a background thread performs the browser sign-in and a
 * centered status box shows its progress; "Re-open browser", "Copy URL" and
 * "Cancel" buttons are available.
 * <p>
 * On success: the account is saved, a toast is queued on the account list and
 * the screen returns to it.
 * <p>
 * On failure: the status card shows the failure reason in a red box, plus
 * "Try again", "Copy error" and "Use custom Azure ID…" buttons. Errors are
 * also written to the game log.
 */
public final class AddMicrosoftScreen extends Screen {

    private final AccountSwitcherScreen parent;
    /**
     * Read by the login through the supplier passed in doFlow; once set it stays set for this
     * screen, and Try again builds a new screen with a fresh flag.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicReference<State> state = new AtomicReference<>(State.RUNNING);
    private enum State { RUNNING, SUCCESS, FAILED }

    // Updated live from the background thread; read by the UI thread during render.
    private volatile String authUrl;
    private volatile String progress = "Preparing…";
    private volatile String successName;
    private volatile String error;

    /**
     * Progress messages in arrival order, appended by the worker and read by Copy error; both
     * sides lock on the list itself.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Stays null until the first init, so later init calls on a rebuild reuse the running login
     * instead of starting another.
     */
    private Thread worker;

    private Button reopenButton;
    private Button retryButton;
    private Button copyErrorButton;
    private Button reconfigureButton;

    public AddMicrosoftScreen(AccountSwitcherScreen parent) {
        super(Component.literal("Sign in with Microsoft"));
        this.parent = parent;
    }

    @Override protected void init() {
        // Re-open browser (disabled until we have an URL).
        this.reopenButton = addRenderableWidget(Button.builder(Component.literal("Re-open browser"),
                b -> { if (authUrl != null) openUrl(authUrl); })
                .bounds(this.width / 2 - 154, this.height - 40, 100, 20).build());
        // Recomputed on each init, so a rebuilt screen enables the button only once a URL exists
        // and the login is still running.
        reopenButton.active = authUrl != null && state.get() == State.RUNNING;

        addRenderableWidget(Button.builder(Component.literal("Copy URL"),
                b -> { if (authUrl != null && minecraft != null) minecraft.keyboardHandler.setClipboard(authUrl); })
                .bounds(this.width / 2 - 50, this.height - 40, 100, 20).build());

        // Sets the flag before leaving so the worker skips the failure UI; a success that arrives
        // later still saves the account but no longer switches screens.
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> {
            cancelled.set(true);
            minecraft.setScreen(parent);
        }).bounds(this.width / 2 + 54, this.height - 40, 100, 20).build());

        // Extra row that appears only on failure.
        this.retryButton = addRenderableWidget(Button.builder(Component.literal("Try again"),
                b -> minecraft.setScreen(new AddMicrosoftScreen(parent)))
                .bounds(this.width / 2 - 154, this.height - 64, 100, 20).build());

        this.copyErrorButton = addRenderableWidget(Button.builder(Component.literal("Copy error"),
                b -> {
                    if (error != null && minecraft != null) {
                        StringBuilder sb = new StringBuilder("Keychain — sign-in error\n\n");
                        sb.append(error).append("\n\nLog:\n");
                        synchronized (log) { for (String s : log) sb.append("• ").append(s).append('\n'); }
                        minecraft.keyboardHandler.setClipboard(sb.toString());
                    }
                })
                .bounds(this.width / 2 - 50, this.height - 64, 100, 20).build());

        this.reconfigureButton = addRenderableWidget(Button.builder(Component.literal("Use custom Azure ID…"),
                b -> minecraft.setScreen(new AzureSetupScreen(parent, true)))
                .bounds(this.width / 2 + 54, this.height - 64, 100, 20).build());

        // The failure row is hidden unless the state is already FAILED; showFailureButtons reveals
        // it when the failure happens while the screen is open.
        boolean failed = state.get() == State.FAILED;
        retryButton.visible = failed;
        copyErrorButton.visible = failed;
        reconfigureButton.visible = failed;

        if (worker == null) {
            this.worker = new Thread(this::doFlow, "Keychain-MSLogin");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void doFlow() {
        Account account;
        try {
            account = MicrosoftAuth.loginWithBrowser(
                    url -> {
                        // This callback runs on the worker, so only the field is written here; the
                        // button update is posted to the client thread and skipped once the login
                        // has left RUNNING.
                        this.authUrl = url;
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                if (reopenButton != null && state.get() == State.RUNNING) reopenButton.active = true;
                            });
                        }
                    },
                    msg -> { this.progress = msg; synchronized (log) { log.add(msg); } },
                    cancelled::get
            );
        } catch (Throwable ex) {
            // Once cancelled, any failure is dropped with no logging and no error UI.
            if (cancelled.get()) return;        // user cancelled — no error UI
            AccountSwitcherMod.LOGGER.error("Microsoft login failed", ex);
            // Compare-and-set lets the failure transition happen only once; the message, or a
            // fallback when it is null, becomes both the error and the progress text.
            if (state.compareAndSet(State.RUNNING, State.FAILED)) {
                this.error = ex.getMessage() != null ? ex.getMessage() : "Login failed.";
                this.progress = error;
                if (minecraft != null) minecraft.execute(this::showFailureButtons);
            }
            return;
        }

        // Success path — save the account, then return to the list. A failure
        // while saving is only logged so it can't break the sign-in itself.
        try {
            AccountSwitcherMod.storage().add(account);
        } catch (Throwable ex) {
            AccountSwitcherMod.LOGGER.warn("Saving account failed but sign-in succeeded", ex);
        }

        // The fields are set before the screen change is posted, so rendering shows the success
        // card in the meantime.
        state.compareAndSet(State.RUNNING, State.SUCCESS);
        this.successName = account.username;
        this.progress = "Signed in as " + account.username + ".";
        // Skips the toast and screen switch once the user has cancelled and left this screen.
        if (minecraft != null && !cancelled.get()) {
            final String name = account.username;
            minecraft.execute(() -> {
                parent.showToast("Signed in as " + name);
                minecraft.setScreen(parent);
            });
        }
    }

    /**
     * Reveals the failure row and disables Re-open browser, matching what init sets for the FAILED
     * state.
     */
    private void showFailureButtons() {
        if (retryButton != null) retryButton.visible = true;
        if (copyErrorButton != null) copyErrorButton.visible = true;
        if (reconfigureButton != null) reconfigureButton.visible = true;
        if (reopenButton != null) reopenButton.active = false;
    }

    private void openUrl(String url) {
        try {
            // A failure to open the browser is only logged; Copy URL stays available to paste the
            // address by hand.
            Util.getPlatform().openUri(URI.create(url));
        } catch (Throwable t) {
            AccountSwitcherMod.LOGGER.warn("openUri failed", t);
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);

        g.centeredText(font, "Sign in with Microsoft", this.width / 2, 22, 0xFFFFFFFF);

        int cx = this.width / 2;
        int cy = 78;
        int boxW = 360;
        int boxH = 92;
        int x0 = cx - boxW / 2;
        // The box is 360 by 92, centered horizontally and at y 78, so it spans y 32 to 124.
        int y0 = cy - boxH / 2;
        int x1 = cx + boxW / 2;
        int y1 = cy + boxH / 2;

        // Pick an accent + headline based on state.
        State s = state.get();
        int accent;
        String headline;
        switch (s) {
            case SUCCESS -> { accent = 0xFF55D67A; headline = "SIGNED IN"; }
            case FAILED  -> { accent = 0xFFE7654A; headline = "SIGN-IN FAILED"; }
            default      -> { accent = 0xFF5BACFF; headline = "SIGNING IN"; }
        }

        g.fill(x0, y0, x1, y1, 0xCC0E1218);
        g.fill(x0, y0, x1, y0 + 1, accent);
        g.fill(x0, y1 - 1, x1, y1, accent);
        g.centeredText(font, headline, cx, y0 + 12, accent);

        switch (s) {
            case SUCCESS -> {
                String name = successName != null ? successName : "your account";
                g.centeredText(font, "Welcome back, " + name + "!", cx, y0 + 36, 0xFFFFFFFF);
                g.centeredText(font, "Returning to the account list…", cx, y0 + 56, 0xFFCFD3DA);
            }
            case FAILED -> {
                // Wrap the error at box width.
                int max = boxW - 24;
                String remaining = error != null ? error : "Login failed.";
                int line = 0;
                // Wraps the error into at most four lines up to 336 pixels wide each; any text
                // past the fourth line is not drawn.
                while (!remaining.isEmpty() && line < 4) {
                    int n = maxCharsForWidth(remaining, max);
                    String chunk = remaining.substring(0, Math.min(n, remaining.length()));
                    g.centeredText(font, chunk, cx, y0 + 32 + line * 12, 0xFFE7B65A);
                    remaining = remaining.substring(chunk.length());
                    line++;
                }
            }
            default -> {
                // Dynamic spinner dots + progress line.
                int dots = (int) ((System.currentTimeMillis() / 350) % 4);
                // Time in 350 ms steps, cycled through 0 to 3; because of Math.max, both 0 and 1
                // show one pip, giving 1, 1, 2, 3 pips every 1.4 seconds.
                String pip = "•  ".repeat(Math.max(1, dots));
                g.centeredText(font, pip, cx, y0 + 30, accent);
                g.centeredText(font, progress, cx, y0 + 50, 0xFFCFD3DA);
                g.centeredText(font, "Use the browser tab that just opened.", cx, y0 + 68, 0xFF8A93A2);
            }
        }
    }

    /** Return how many chars of {@code s} fit into {@code maxPx} using this font (at least 1). */
    private int maxCharsForWidth(String s, int maxPx) {
        int width = 0, i = 0;
        for (; i < s.length(); i++) {
            int cw = font.width(String.valueOf(s.charAt(i)));
            // Returning at least 1 keeps the wrapping loop moving even when a single character is
            // wider than maxPx; for example, characters 6 pixels wide with maxPx 20 give 3.
            if (width + cw > maxPx) return Math.max(1, i);
            width += cw;
        }
        // The whole string fits, so its full length is returned.
        return i;
    }

    @Override public void onClose() {
        // Closing with Escape cancels the same way as the Cancel button.
        cancelled.set(true);
        minecraft.setScreen(parent);
    }
}
