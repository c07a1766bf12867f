/* Stand-in for the game's text field: drawn as {value}, or {(hint)} while empty. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Text field that changes only through setValue; unlike the game's, setMaxLength leaves a longer
 * current value uncut, and the font is ignored.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private String hint = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setHint(Component hint) { this.hint = hint.getString(); }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Cuts the value to the maximum length, then tells the responder. */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) responder.accept(this.value);
    }

    public String getValue() { return value; }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float dt) {
        g.text(null, "{" + (value.isEmpty() ? "(" + hint + ")" : value) + "}", x, y, -1);
    }
}
