/* Stand-in for the game's drawing context: it draws no pixels and records the texts drawn and where. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GuiGraphicsExtractor {
    private record Drawn(int x, int y, String text) {}

    private final List<Drawn> drawn = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void text(Font font, String text, int x, int y, int color) { drawn.add(new Drawn(x, y, text)); }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - text.length() * 3, y, color);
    }

    /** The texts in the order they were drawn. */
    public List<String> drawnTexts() { return drawn.stream().map(Drawn::text).toList(); }

    /** The lines of text top to bottom, the texts drawn at one height joined left to right. */
    public List<String> texts() {
        Map<Integer, String> lines = new TreeMap<>();
        drawn.stream().sorted(Comparator.comparingInt(Drawn::x))
                .forEach(d -> lines.merge(d.y(), d.text(), (a, b) -> a + " " + b));
        return List.copyOf(lines.values());
    }
}
