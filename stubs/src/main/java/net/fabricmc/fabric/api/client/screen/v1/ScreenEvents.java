/* Stand-in for Fabric API's screen events: AFTER_INIT, which the Screen stand-in fires after each init. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final AfterInitEvent AFTER_INIT = new AfterInitEvent();

    private ScreenEvents() {}

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    /**
     * Offers only the plain register. Fabric API's Event also takes listeners by phase, which this
     * stub lacks.
     */
    public static final class AfterInitEvent {
        private final List<AfterInit> listeners = new CopyOnWriteArrayList<>();

        public void register(AfterInit listener) { listeners.add(listener); }

        public AfterInit invoker() {
            return (client, screen, w, h) -> listeners.forEach(l -> l.afterInit(client, screen, w, h));
        }
    }
}
