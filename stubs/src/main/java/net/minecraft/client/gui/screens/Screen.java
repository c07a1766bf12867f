/*
 * Stand-in for the game's screen base: init clears the widgets, lays the screen out at the window
 * size and fires Fabric API's AFTER_INIT; rendering draws the visible widgets.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Keeps one widget list for drawing and children; unlike the game, focus moves only through
 * setInitialFocus.
 */
public abstract class Screen {
    private final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
        // Fabric API also fires BEFORE_INIT ahead of init(); this stub fires only AFTER_INIT.
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) { focused = widget; }

    public AbstractWidget getFocused() { return focused; }

    /** The screen's widgets, in the order added. */
    public List<AbstractWidget> children() { return widgets; }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float dt) {
        for (AbstractWidget widget : widgets) {
            if (widget.visible) widget.extractRenderState(g, mouseX, mouseY, dt);
        }
    }

    public void onClose() { minecraft.setScreen(null); }
}
