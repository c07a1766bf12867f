/*
 * Stand-in for the game's and Fabric Loader's start, and no more: it makes the client with a session
 * for --username (default Player), starts each client entrypoint that the mod's fabric.mod.json
 * names, starts the sign-in stand-in on loopback and points the mod at it, and shows the title
 * screen. Then it reads commands from standard input, runs the tasks queued for the client thread
 * and prints the current screen after each:
 *   look | click LABEL | type TEXT | row N | rrow N | esc | clipboard TEXT | wait MS | quit
 * Options: --owners NAME,NAME (who owns the game at the sign-in stand-in), --token-lifetime SECONDS
 * (how long its Minecraft tokens live, default a day).
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import stubs.signin.SignInStandIn;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String name = options.getOrDefault("username", "Player");
        Minecraft mc = new Minecraft(new User(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                "0", Optional.empty(), Optional.empty()));
        loadMods();

        SignInStandIn signIn = new SignInStandIn(Set.of(options.getOrDefault("owners", "").split(",")),
                Long.parseLong(options.getOrDefault("token-lifetime", "86400")));
        String base = signIn.start();
        System.setProperty("accountswitcher.authBase", base);
        System.out.println("Sign-in stand-in at " + base + " (the browser: " + base + "/link?code=CODE&user=NAME)");

        mc.setScreen(new TitleScreen());
        System.out.println(render(mc));
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.strip();
                String arg = "";
                int space = command.indexOf(' ');
                if (space > 0) {
                    arg = command.substring(space + 1);
                    command = command.substring(0, space);
                }
                if (command.equals("quit")) break;
                try {
                    switch (command) {
                        case "look", "" -> {}
                        case "click" -> click(mc, arg);
                        case "type" -> type(mc, arg);
                        case "row" -> row(mc, Integer.parseInt(arg.strip()), 0);
                        case "rrow" -> row(mc, Integer.parseInt(arg.strip()), 1);
                        case "esc" -> { if (mc.screen != null) mc.screen.onClose(); }
                        case "clipboard" -> mc.keyboardHandler.setClipboard(arg);
                        case "wait" -> Thread.sleep(Long.parseLong(arg.strip()));
                        default -> System.out.println("unknown command: " + command);
                    }
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e);
                }
                System.out.println(render(mc));
            }
        } finally {
            signIn.stop();
        }
    }

    /** Fabric Loader's part: starts each client entrypoint named in the mod's fabric.mod.json. */
    public static void loadMods() throws Exception {
        try (var in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }

    /** Runs the queued client tasks, then gives the screen's texts top to bottom under its title. */
    public static String render(Minecraft mc) {
        mc.runAllTasks();
        if (mc.screen == null) return "== no screen ==";
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        mc.screen.extractRenderState(g, 0, 0, 0);
        return "== " + mc.screen.getTitle().getString() + " ==\n  " + String.join("\n  ", g.texts());
    }

    /** Presses the visible button with this label. */
    public static void click(Minecraft mc, String label) {
        for (AbstractWidget widget : mc.screen.children()) {
            if (widget instanceof Button button && button.visible && button.getMessage().getString().equals(label)) {
                if (button.active) button.onPress();
                else System.out.println("[" + label + "] is inactive");
                return;
            }
        }
        System.out.println("no button [" + label + "] here");
    }

    /** Puts the text into the focused edit box in place of what it held. */
    public static void type(Minecraft mc, String text) {
        if (mc.screen.getFocused() instanceof EditBox box) box.setValue(text);
        else System.out.println("no edit box has the focus");
    }

    /** Clicks list row n (from 1) with the mouse button (0 left, 1 right). */
    public static void row(Minecraft mc, int n, int button) {
        for (AbstractWidget widget : mc.screen.children()) {
            if (widget instanceof ObjectSelectionList<?> list) {
                list.children().get(n - 1).mouseClicked(new MouseButtonEvent(0, 0, button), false);
                return;
            }
        }
        System.out.println("no list here");
    }
}
