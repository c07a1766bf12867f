package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

/** The game stand-in as the tests drive it. */
public final class TestGame {
    private TestGame() {}

    /** Empties the config folder. */
    public static void clearConfig() throws IOException {
        Path dir = FabricLoader.getInstance().getConfigDir();
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.delete(file);
        }
    }

    /** A game signed in as Player, showing the title screen. */
    public static Minecraft atTitleScreen() {
        Minecraft mc = new Minecraft(new User("Player", UUID.randomUUID(), "0", Optional.empty(), Optional.empty()));
        mc.setScreen(new TitleScreen());
        return mc;
    }

    /** Renders the screen until it shows the text, running the client tasks meanwhile. */
    public static String waitFor(Minecraft mc, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String screen = Main.render(mc);
            if (screen.contains(text)) return screen;
        }
        return fail("the screen never showed \"" + text + "\":\n" + Main.render(mc));
    }
}
