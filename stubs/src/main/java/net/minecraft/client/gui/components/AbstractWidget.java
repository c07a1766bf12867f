/* Stand-in for the game's widget base: bounds, label and the active and visible flags. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    public boolean active = true;
    public boolean visible = true;
    /**
     * Final here; the game's widget can change its message with setMessage.
     */
    protected final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float dt);
}
