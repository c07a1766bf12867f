/* Stand-in for the game's clipboard access: prints what is copied instead of touching the system clipboard. */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("clipboard <- " + text);
    }
}
