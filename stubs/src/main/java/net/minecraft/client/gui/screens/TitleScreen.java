/* Stand-in for the game's title screen: empty but for what mods add to it; Esc leaves it open. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title screen")); }

    @Override public void onClose() {}
}
