/* Stand-in for the game's sound event: its name alone. */
package net.minecraft.sounds;

public record SoundEvent(String location) {}
