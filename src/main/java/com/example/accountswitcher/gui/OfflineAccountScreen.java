/*
 * Creates an offline account from a typed username, stores it and switches the running session to
 * it at once. updateButton enables "Add and use" only when the whole text matches USERNAME. add()
 * then builds the Account with the name-derived UUID and adds it to storage. It applies the
 * account through SessionUtil.apply, toasts the parent and returns to it.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;
import com.example.accountswitcher.session.SessionUtil;

import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Tiny screen with one EditBox: create an offline-mode account by username. */
public final class OfflineAccountScreen extends Screen {

    /**
     * matches() requires the whole text to fit, so "ab" (too short) and "a b" (contains a space)
     * fail while "Steve_1" passes.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final AccountSwitcherScreen parent;
    private EditBox nameField;
    private Button addButton;

    public OfflineAccountScreen(AccountSwitcherScreen parent) {
        super(Component.literal("Add Offline Account"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        nameField = new EditBox(font, width / 2 - 100, height / 2 - 6, 200, 20,
                Component.literal("Username"));
        // This equals the pattern's upper bound, so the field cannot hold a name that is too long.
        nameField.setMaxLength(16);
        nameField.setHint(Component.literal("3–16 chars · letters, digits, underscore"));
        nameField.setResponder(s -> updateButton());
        addRenderableWidget(nameField);
        setInitialFocus(nameField);

        addButton = addRenderableWidget(Button.builder(
                Component.literal("Add and use"),
                b -> add())
                .bounds(width / 2 - 100, height / 2 + 28, 95, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                b -> minecraft.setScreen(parent))
                .bounds(width / 2 + 5, height / 2 + 28, 95, 20)
                .build());

        updateButton();
    }

    private void updateButton() {
        addButton.active = nameField != null && USERNAME.matcher(nameField.getValue()).matches();
    }

    private void add() {
        // The button is only active for text without whitespace, so trim leaves a valid name
        // unchanged.
        String name = nameField.getValue().trim();
        Account a = new Account();
        a.type = Account.Type.OFFLINE;
        a.username = name;
        a.uuid = SessionUtil.offlineUuid(name);
        a.accessToken = "0";
        // The account is stored first and then made the live session; the toast and the screen
        // change come after.
        AccountSwitcherMod.storage().add(a);
        SessionUtil.apply(a);
        parent.showToast("Added " + name);
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, "Add Offline Account", width / 2, 30, 0xFFFFFFFF);
        g.centeredText(font, "Offline mode — won't connect to online servers.", width / 2, height / 2 - 32, 0xFF9AA3B0);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
