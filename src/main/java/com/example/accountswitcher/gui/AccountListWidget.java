/*
 * Scrollable list whose rows mirror the store's accounts in order. refresh rebuilds all rows from
 * storage(), and each row handles its own clicks by calling back into the owning
 * AccountSwitcherScreen, which changes the store and then calls refresh again. Rows draw
 * themselves each frame from the live Account, so a newly expired token shows in the subtitle
 * without a rebuild.
 */
package com.example.accountswitcher.gui;

import com.example.accountswitcher.AccountSwitcherMod;
import com.example.accountswitcher.auth.Account;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Scrollable list of saved accounts. Each {@link Entry} draws a card-like row:
 * a colored tile with the account type letter, the username, and a short
 * subtitle. Left-click switches, right-click removes.
 */
public final class AccountListWidget extends ObjectSelectionList<AccountListWidget.Entry> {

    final AccountSwitcherScreen parent;

    public AccountListWidget(AccountSwitcherScreen parent, Minecraft mc, int width, int height, int top, int itemHeight) {
        super(mc, width, height, top, itemHeight);
        this.parent = parent;
    }

    public void refresh() {
        // Rebuilds from scratch so removed or replaced accounts leave no stale rows; call it after
        // any change to the store.
        clearEntries();
        for (Account a : AccountSwitcherMod.storage().getAccounts()) {
            addEntry(new Entry(a));
        }
    }

    @Override public int getRowWidth() {
        // Leaves 20 pixels on each side and caps at 400; for example width 300 gives 260 and width
        // 600 gives 400.
        return Math.min(this.width - 40, 400);
    }

    /** One row in the accounts list. */
    public final class Entry extends ObjectSelectionList.Entry<Entry> {

        public final Account account;

        Entry(Account account) {
            this.account = account;
        }

        @Override public Component getNarration() {
            return Component.literal(account.username);
        }

        @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            int btn = event.button();
            // Removes at once with no confirmation; the parent saves the store and rebuilds this
            // list, so this entry is gone after the call.
            if (btn == 1) { // right-click
                parent.removeAndRefresh(account);
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.6f));
                return true;
            }
            // Left-click applies this account and closes the screen; other buttons fall through to
            // the default selection handling.
            if (btn == 0) {
                parent.useAndClose(account);
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float dt) {
            Minecraft mc = Minecraft.getInstance();

            int x = getContentX();
            int y = getContentY();
            int w = getContentWidth();
            int h = getContentHeight();

            // Active is decided by name alone, so any saved account that shares the session's
            // username is marked active.
            boolean isActive = mc.getUser().getName().equals(account.username);

            // Card background — subtle brightening on hover.
            int cardBg = hovered ? 0x66303B4F : 0x66161A24;
            g.fill(x, y, x + w, y + h, cardBg);

            // Border — green when this is the currently-signed-in account.
            int border = isActive ? 0xFF55D67A : (hovered ? 0xFF5BACFF : 0x44FFFFFF);
            // Four one-pixel strips along the top, bottom, left and right edges form the border
            // inside the card's bounds.
            g.fill(x, y,          x + w, y + 1,       border);
            g.fill(x, y + h - 1,  x + w, y + h,       border);
            g.fill(x, y,          x + 1, y + h,       border);
            g.fill(x + w - 1, y,  x + w, y + h,       border);

            // Colored tile with type letter.
            int tileSize = h - 8;
            // The square tile is h - 8 pixels wide, which leaves a 4-pixel inset at the top, left
            // and bottom of the row.
            int tileX = x + 4, tileY = y + 4;
            int tileFill = account.type == Account.Type.MICROSOFT
                    ? 0xFF1C66B8      // blue
                    : 0xFF505868;     // slate grey
            g.fill(tileX, tileY, tileX + tileSize, tileY + tileSize, tileFill);
            g.fill(tileX, tileY, tileX + tileSize, tileY + 1, 0x33FFFFFF);
            String letter = account.type == Account.Type.MICROSOFT ? "M" : "O";
            int letterW = mc.font.width(letter);
            // Centering example: with tileSize 30 and a letter 5 pixels wide, the letter sits 12
            // pixels right of and 11 pixels below the tile corner, treating the glyph as 8 pixels
            // tall.
            g.text(mc.font, letter,
                    tileX + (tileSize - letterW) / 2,
                    tileY + (tileSize - 8) / 2,
                    0xFFFFFFFF);

            // Texts.
            int textX = tileX + tileSize + 10;
            g.text(mc.font, account.username, textX, y + 7, 0xFFFFFFFF);

            String sub = account.type == Account.Type.MICROSOFT ? "Microsoft" : "Offline";
            int subColor = 0xFF9AA3B0;
            // Only Microsoft accounts can show the expired note; offline ones keep the plain
            // subtitle whatever their expiry field holds.
            if (account.type == Account.Type.MICROSOFT && account.isExpired()) {
                sub = sub + "  ·  expired (will refresh on use)";
                subColor = 0xFFE7B65A;
            }
            g.text(mc.font, sub, textX, y + 21, subColor);

            // Active indicator on the right.
            if (isActive) {
                String active = "● ACTIVE";
                int aw = mc.font.width(active);
                // Right-aligned with a 10-pixel margin from the card's right edge, vertically
                // between the name and subtitle lines.
                g.text(mc.font, active, x + w - aw - 10, y + 14, 0xFF55D67A);
            }
        }
    }
}
