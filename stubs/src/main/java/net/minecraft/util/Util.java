/* Stand-in for the game's platform helper: prints the address instead of opening a browser. */
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static final class OS {
        public void openUri(URI uri) { System.out.println("browser opens " + uri); }
    }
}
