/*
 * Stand-in for the game's scrolling list: it lays its rows out one under another and draws each as
 * one line "row N: ..." of the texts the row draws. It does not scroll.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Lays rows out from its top at a fixed height, centred at the game's default 220 width; unlike
 * the game's list, it keeps no selected entry.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.itemHeight = itemHeight;
    }

    protected void clearEntries() { entries.clear(); }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> children() { return entries; }

    public int getRowWidth() { return 220; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float dt) {
        int left = x + width / 2 - getRowWidth() / 2;
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            entry.x = left;
            entry.y = y + i * itemHeight;
            entry.width = getRowWidth();
            entry.height = itemHeight - 4;
            GuiGraphicsExtractor row = new GuiGraphicsExtractor();
            // Always false here, where the game passes whether the mouse is over the row.
            entry.extractContent(row, mouseX, mouseY, false, dt);
            g.text(null, "row " + (i + 1) + ": " + String.join("  ", row.drawnTexts()), left, entry.y, -1);
        }
    }

    public abstract static class Entry<E extends Entry<E>> {
        int x, y, width, height;

        public int getContentX() { return x; }
        public int getContentY() { return y; }
        public int getContentWidth() { return width; }
        public int getContentHeight() { return height; }

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

        public abstract void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float dt);

        public abstract Component getNarration();
    }
}
