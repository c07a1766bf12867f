/*
 * Collects an OAuth client ID from the player, prefilled from Config, and stores it with
 * Config.setAzureClientId. Every edit runs updateButton, which enables Save only while
 * Config.isValidClientIdFormat accepts the field text. When continueToLoginOnSave is set and the
 * parent is an AccountSwitcherScreen, saving moves on to AddMicrosoftScreen. Otherwise Save,
 * Cancel and Escape all return to the parent. The numbered instructions are drawn each frame by
 * extractRenderState, above widgets that are placed relative to the bottom of the screen.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Config;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Guided one-time setup for the Microsoft OAuth Client ID.
 */
public final class AzureSetupScreen extends Screen {

    private static final String AZURE_PORTAL =
        "https://portal.azure.com/#view/Microsoft_AAD_RegisteredApps/CreateApplicationBlade";

    private final Screen parent;
    /**
     * Chooses the Save label and whether save chains into AddMicrosoftScreen.
     */
    private final boolean continueToLoginOnSave;

    private EditBox idField;
    private Button saveButton;

    public AzureSetupScreen(Screen parent, boolean continueToLoginOnSave) {
        super(Component.literal("Set up Microsoft sign-in"));
        this.parent = parent;
        this.continueToLoginOnSave = continueToLoginOnSave;
    }

    @Override
    protected void init() {
        // All widgets are laid out from the screen bottom. For example, a height of 240 puts the
        // label at 130, the field at 144 and the two button rows at 176 and 204.
        int fieldY = this.height - 96;
        idField = new EditBox(font, width / 2 - 180, fieldY, 360, 20,
                Component.literal("Azure client id"));
        // Thirty-six characters is the length of a hyphenated GUID string, which is 32 hex digits
        // plus 4 hyphens. Longer text set into the field is cut to this length.
        idField.setMaxLength(36);
        idField.setHint(Component.literal("Paste your Application (client) ID here"));
        String existing = Config.getAzureClientId();
        // An empty stored value leaves the field blank, so the hint shows instead.
        if (!existing.isEmpty()) idField.setValue(existing);
        // Re-checks the ID on every edit, including a paste; the prefill above comes before it and
        // is checked at the end of init.
        idField.setResponder(s -> updateButton());
        addRenderableWidget(idField);
        setInitialFocus(idField);

        addRenderableWidget(Button.builder(Component.literal("Open Azure portal"),
                b -> openUrl(AZURE_PORTAL))
                .bounds(width / 2 - 180, height - 64, 175, 20)
                .build());

        addRenderableWidget(Button.builder(Component.literal("Paste from clipboard"),
                b -> { if (minecraft != null) idField.setValue(minecraft.keyboardHandler.getClipboard()); })
                .bounds(width / 2 + 5, height - 64, 175, 20)
                .build());

        saveButton = addRenderableWidget(Button.builder(
                Component.literal(continueToLoginOnSave ? "Save & sign in" : "Save"),
                b -> save())
                .bounds(width / 2 - 180, height - 36, 175, 20)
                .build());

        addRenderableWidget(Button.builder(
                Component.literal("Cancel"),
                b -> minecraft.setScreen(parent))
                .bounds(width / 2 + 5, height - 36, 175, 20)
                .build());

        // A new Button starts active, so without this call Save would be enabled for an empty or
        // malformed field.
        updateButton();
    }

    private void openUrl(String url) {
        // Catching Throwable means a failure to launch the browser is only logged and never
        // escapes the click handler.
        try { Util.getPlatform().openUri(URI.create(url)); }
        catch (Throwable t) { AccountSwitcherMod.LOGGER.warn("openUri failed", t); }
    }

    private void updateButton() {
        // Skips the check until both widgets have been assigned in init.
        if (saveButton != null && idField != null) {
            saveButton.active = Config.isValidClientIdFormat(idField.getValue());
        }
    }

    /**
     * Passes the field text as typed, and setAzureClientId trims it; the button is only active
     * when Config.isValidClientIdFormat accepts it.
     */
    private void save() {
        Config.setAzureClientId(idField.getValue());
        // Any other parent type takes the plain return path even when continueToLoginOnSave is
        // true.
        if (continueToLoginOnSave && parent instanceof AccountSwitcherScreen p) {
            minecraft.setScreen(new AddMicrosoftScreen(p));
        } else {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, "Set up Microsoft sign-in",          width / 2, 16, 0xFFFFFFFF);
        g.centeredText(font, "One-time setup. Microsoft requires every app to register its own ID.",
                width / 2, 30, 0xFF9AA3B0);

        // The instruction text starts 20 px left of the field's edge. Numbered rows are 14 px
        // apart, and each continuation line sits 12 px below the line it continues.
        int x = width / 2 - 200, y = 56, color = 0xFFCFD3DA, hi = 0xFFFFFFFF;
        g.text(font, "1.", x, y, hi);          g.text(font, "Click 'Open Azure portal' below and sign in (free).", x + 16, y, color);
        g.text(font, "2.", x, y + 14, hi);     g.text(font, "Click 'New registration'. Pick any name. Under", x + 16, y + 14, color);
        g.text(font, "    'Supported account types' choose 'Personal Microsoft accounts only'.",
               x + 16, y + 26, color);
        g.text(font, "3.", x, y + 42, hi);     g.text(font, "Open the new app's 'Authentication' page.", x + 16, y + 42, color);
        g.text(font, "    Set 'Allow public client flows' to YES, save.", x + 16, y + 54, color);
        g.text(font, "4.", x, y + 70, hi);     g.text(font, "On the 'Overview' page, copy 'Application (client) ID'", x + 16, y + 70, color);
        g.text(font, "    and paste it below.", x + 16, y + 82, color);
        g.text(font, "Application (client) ID:", width / 2 - 180, this.height - 110, hi);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent without saving the field.
        minecraft.setScreen(parent);
    }
}
