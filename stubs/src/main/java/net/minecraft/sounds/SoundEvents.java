/* Stand-in for the game's sound list: the one sound the mod plays. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent("ui.button.click"));

    private SoundEvents() {}
}
